/*
 * Covers the subjects screen's two levels, groups and then a group's subjects, along with the PDF
 * viewer and the subject repository's cache. tinyPdf builds a minimal multi-page PDF so the viewer
 * can render real pages fetched from the test server. Screen tests build SubjectsActivity with or
 * without group extras. They wait with awaitRows until the list shows given names in order, then
 * tap, press back or press Up to move between levels. The final test calls the repository directly
 * to show when the cache answers and when the server is asked.
 */
package com.valvirex.homeschool.student

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.valvirex.homeschool.student.ui.pdf.PdfViewerActivity
import com.valvirex.homeschool.student.ui.subjects.SubjectsActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A PDF of [pages] pages, 200 x 300 points each, with its cross-reference table. */
fun tinyPdf(pages: Int): String {
    // Page objects are numbered from 3, after the catalog (1) and the page tree (2); for 3 pages
    // the kids are "3 0 R 4 0 R 5 0 R".
    val kids = (0 until pages).joinToString(" ") { "${it + 3} 0 R" }
    // The object at list index i is written as object i + 1, which the references to 1 and 2 rely
    // on.
    val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [$kids] /Count $pages >>") +
        List(pages) { "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >>" }
    // The header "%PDF-1.4\n" is 9 characters, so object 1 starts at offset 9.
    val pdf = StringBuilder("%PDF-1.4\n")
    // Each offset is the builder length just before its object is appended; the text is ASCII, so
    // character counts equal byte offsets.
    val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    // Offset of the xref keyword, written after startxref so a reader can locate the table.
    val xref = pdf.length
    // One entry more than the objects, for the free object 0 every xref table starts with; for 3
    // pages that is 6 entries.
    pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { pdf.append(String.format("%010d 00000 n \n", it)) }
    // Size counts object 0 too, and Root points the reader at the catalog, object 1.
    return pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toString()
}

@RunWith(RobolectricTestRunner::class)
class SubjectsTest : AppTestBase() {

    /**
     * Three subjects in groups g1 and g2; only m1 has a PDF, and group g3 gets no subjects, which
     * the empty-group test relies on.
     */
    private val subjects = """{"subjects":[
        {"_id":"m1","name":"Algebra","code":"ALG7","grade":"7","language":"English","pdfUrl":"/files/algebra.pdf","subjectGroupId":{"_id":"g1","name":"Mathematics"}},
        {"_id":"m2","name":"Geometry","code":"GEO7","grade":"7","language":"English","subjectGroupId":{"_id":"g1","name":"Mathematics"}},
        {"_id":"b1","name":"Biology","code":"BIO7","grade":"7","language":"English","subjectGroupId":{"_id":"g2","name":"Sciences"}}]}"""

    private fun replySubjects() {
        // Three groups; Arts has no description and no subjects.
        reply("GET", "/subject-groups", """{"subjectGroups":[{"_id":"g1","name":"Mathematics","description":"Numbers","language":"English"},
            {"_id":"g2","name":"Sciences","description":"Life","language":"English"},{"_id":"g3","name":"Arts","language":"English"}]}""")
        // Makes the PDF path absolute on the test server so the viewer can fetch it.
        reply("GET", "/subjects", subjects.replace("/files/algebra.pdf", server.url("/files/algebra.pdf").toString()))
    }

    private fun subjectsScreen(intent: Intent = Intent(app, SubjectsActivity::class.java)) =
        Robolectric.buildActivity(SubjectsActivity::class.java, intent).setup().get()

    /** Opened from the dashboard's group row. */
    private fun groupScreen(id: String, name: String) =
        subjectsScreen(Intent(app, SubjectsActivity::class.java).putExtra("group_id", id).putExtra("group_name", name))

    private fun AppCompatActivity.list() = findViewById<RecyclerView>(R.id.subjectsRecyclerView)

    /**
     * Waits until the list is visible, holds exactly as many items as names, and shows names[i] in
     * the row at each index i. Group rows carry groupNameTextView and subject rows carry
     * subjectNameTextView, so either is read.
     */
    private fun AppCompatActivity.awaitRows(vararg names: String) = idleUntil {
        val list = list()
        list.visibility == View.VISIBLE && list.adapter!!.itemCount == names.size && names.indices.all { i ->
            list.findViewHolderForAdapterPosition(i)?.itemView?.let { row ->
                (row.findViewById<TextView>(R.id.groupNameTextView) ?: row.findViewById(R.id.subjectNameTextView)).text == names[i]
            } == true
        }
    }

    /**
     * The !! fails if the row is not laid out yet, so callers awaitRows first.
     */
    private fun AppCompatActivity.tapRow(position: Int) = list().findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun groupsThenAGroupsSubjectsThenBackToTheGroups() {
        storeSession()
        replySubjects()
        val activity = subjectsScreen()
        activity.awaitRows("Mathematics", "Sciences", "Arts")
        assertEquals("Subjects", activity.supportActionBar!!.title)

        activity.tapRow(0)
        activity.awaitRows("Algebra", "Geometry")
        assertEquals("Mathematics", activity.supportActionBar!!.title)
        // The query holds only grade and language while the reply lists all three subjects, yet
        // only g1's two are shown, so the screen picks the group's subjects itself.
        assertEquals("grade=7&language=English", requestsTo("/subjects")[0].requestUrl!!.encodedQuery)
        assertEquals("Bearer tok1", requestsTo("/subjects")[0].getHeader("Authorization"))

        // Back on the subjects level returns to the groups instead of finishing; a second back
        // finishes.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.awaitRows("Mathematics", "Sciences", "Arts")
        assertEquals("Subjects", activity.supportActionBar!!.title)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aGroupFromTheDashboardOpensOnItsSubjectsAndUpReturnsToTheGroups() {
        storeSession()
        replySubjects()
        val activity = groupScreen("g2", "Sciences")
        activity.awaitRows("Biology")
        assertEquals("Sciences", activity.supportActionBar!!.title)

        // Even when opened straight on a group, Up first shows the groups, and only a second Up
        // finishes.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        activity.awaitRows("Mathematics", "Sciences", "Arts")
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backBeforeAGroupsSubjectsArriveKeepsTheGroups() {
        storeSession()
        replySubjects()
        // A delayed /subjects reply, so back can be pressed before the tapped group's subjects
        // arrive.
        reply("GET", "/subjects", subjects, delayMs = 300)
        val activity = subjectsScreen()
        activity.awaitRows("Mathematics", "Sciences", "Arts")
        activity.tapRow(0)
        activity.onBackPressedDispatcher.onBackPressed()
        activity.awaitRows("Mathematics", "Sciences", "Arts")

        // The real sleep outlasts the 300 ms delay, then idling runs whatever the late reply
        // posted; the groups must still be on screen with the empty text hidden.
        Thread.sleep(1_500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.list().visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyTextView).visibility)
    }

    @Test
    fun anEmptyGroupSaysSoAndPullToRefreshReachesTheServer() {
        storeSession()
        replySubjects()
        val activity = groupScreen("g3", "Arts")
        val empty = activity.findViewById<TextView>(R.id.emptyTextView)
        idleUntil { empty.visibility == View.VISIBLE }
        assertEquals("No subjects in this group", empty.text.toString())
        // One request so far, so the refresh below is what makes the second.
        assertEquals(1, requestsTo("/subjects").size)

        pullToRefresh(activity.findViewById(R.id.swipeRefreshLayout))
        idleUntil { requestsTo("/subjects").size == 2 }
    }

    @Test
    fun aSubjectWithAPdfOpensItsPagesAndOneWithoutSaysSo() {
        storeSession()
        replySubjects()
        reply("GET", "/files/algebra.pdf", tinyPdf(pages = 3))
        val activity = groupScreen("g1", "Mathematics")
        activity.awaitRows("Algebra", "Geometry")

        activity.tapRow(1)
        // Geometry has no pdfUrl, so tapping it shows this toast.
        assertEquals("No study material available", ShadowToast.getTextOfLatestToast())

        activity.tapRow(0)
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, open.component!!.className)
        assertEquals("Algebra", open.getStringExtra("subject_name"))

        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, open).setup().get()
        assertEquals("Algebra", viewer.supportActionBar!!.title)
        val pages = viewer.findViewById<LinearLayout>(R.id.pdfView)
        // One view per page: the 3-page PDF yields 3 children.
        idleUntil { pages.childCount == 3 }
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.errorTextView).visibility)
    }

    @Test
    fun aMissingPdfIsTold() {
        // Only a URL and a name are passed, and this test sets no reply for that path.
        val intent = Intent(app, PdfViewerActivity::class.java)
            .putExtra("pdf_url", server.url("/files/missing.pdf").toString()).putExtra("subject_name", "Algebra")
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
        val error = viewer.findViewById<TextView>(R.id.errorTextView)
        idleUntil { error.visibility == View.VISIBLE }
        assertTrue(error.text.startsWith("Could not open the study material"))
        // No pages are rendered when the file cannot be opened.
        assertEquals(0, viewer.findViewById<LinearLayout>(R.id.pdfView).childCount)
    }

    @Test
    fun subjectsComeFromTheCacheFirstAndFromItWhenTheServerFails() = runBlocking {
        val repository = app.subjectRepository
        reply("GET", "/subjects", subjects)
        // The first call finds an empty cache and goes to the server.
        assertEquals(3, repository.getSubjects("Bearer tok1", "7", "English").getOrThrow().size)
        assertEquals(1, requestsTo("/subjects").size)

        // cached: no request, and the group comes back from its stored id and name
        val cached = repository.getSubjects("Bearer tok1", "7", "English").getOrThrow()
        assertEquals(1, requestsTo("/subjects").size)
        assertEquals("Mathematics", cached.first { it.id == "m1" }.subjectGroupId!!.name)

        reply("GET", "/subjects", "down", code = 500)
        val fallback = repository.getSubjects("Bearer tok1", "7", "English", forceRefresh = true)
        // forceRefresh asks the server even with a filled cache; on the 500 it falls back to the
        // cached three, sorted below since their order is not checked.
        assertEquals(2, requestsTo("/subjects").size)
        assertEquals(listOf("Algebra", "Biology", "Geometry"), fallback.getOrThrow().map { it.name }.sorted())

        // No cached subject has grade 8, so the fallback fails rather than returning an empty
        // list.
        assertTrue(repository.getSubjects("Bearer tok1", "8", "English", forceRefresh = true).isFailure)
        // a grade alone still filters the cache
        assertTrue(repository.getSubjects("Bearer tok1", "8").isFailure)
    }
}
