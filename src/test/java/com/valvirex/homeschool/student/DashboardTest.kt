/*
 * Drives DashboardActivity under Robolectric against the local server from AppTestBase. Each test
 * stores a session and registers replies for the endpoints the dashboard calls. It then builds the
 * activity and idles the main looper until the screen settles, before checking counts, list rows,
 * dialogs and the intents started by taps. The shared dashboard data holds two subject groups, one
 * result for roster r1 and three rosters, and most expected numbers follow from it. Some tests
 * also open ExamTakingActivity to read the timer, which the special-needs answer changes. Others
 * vary the payment-status and version replies.
 */
package com.valvirex.homeschool.student

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valvirex.homeschool.student.data.local.entity.PendingExamSubmissionEntity
import com.valvirex.homeschool.student.ui.dashboard.DashboardActivity
import com.valvirex.homeschool.student.ui.exams.ExamListActivity
import com.valvirex.homeschool.student.ui.exams.ExamTakingActivity
import com.valvirex.homeschool.student.ui.login.LoginActivity
import com.valvirex.homeschool.student.ui.subjects.SubjectsActivity
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTestBase() {

    /**
     * Builds one roster's JSON with its subject as a nested object. The default duration of 40
     * feeds the "40 min" row and the timer tests.
     */
    private fun roster(id: String, title: String, duration: Int = 40) =
        """{"_id":"$id","subjectId":{"_id":"m1","name":"Mathematics"},"title":"$title","startDate":"2026-12-01","duration":$duration}"""

    private fun replyDashboard() {
        reply("GET", "/subject-groups", """{"subjectGroups":[{"_id":"g1","name":"Sciences","description":"Physics and Biology","language":"English"},
            {"_id":"g2","name":"Languages","description":"Home languages","language":"English"}]}""")
        // This result marks roster r1 as submitted by student s1. It makes the completed count 1
        // and removes r1 from the open list.
        reply("GET", "/exam-results", """{"results":[{"_id":"x1","examRosterId":"r1","studentId":"s1","answers":[],"totalScore":3,
            "maxScore":4,"percentage":75.0,"status":"passed","submittedAt":"2026-12-02T09:00:00Z"}]}""")
        reply("GET", "/exam-rosters", """{"examRosters":[${roster("r1", "Fractions")},${roster("r2", "Algebra")},${roster("r3", "Geometry")}]}""")
    }

    /**
     * setup takes the activity through create, start and resume, so loading begins while the
     * activity is built.
     */
    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

    private fun DashboardActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun DashboardActivity.awaitLoaded() = idleUntil { findViewById<View>(R.id.progressBar).visibility == View.GONE && requestsTo("/exam-rosters").isNotEmpty() }

    private fun RecyclerView.rowText(position: Int, id: Int): String {
        // A row's holder exists only after RecyclerView lays it out, which can take several looper
        // passes after the list arrives.
        idleUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    /**
     * Reads the title from AppCompat's title view and keeps only dialogs still showing, so a
     * dismissed dialog with the same title is not matched.
     */
    private fun shownDialog(title: String): AlertDialog? = ShadowDialog.getShownDialogs()
        .filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title }

    private fun awaitDialog(title: String): AlertDialog {
        var dialog: Dialog? = null
        idleUntil { shownDialog(title).also { dialog = it } != null }
        return dialog as AlertDialog
    }

    @Test
    fun dashboardShowsTheStudentCountsGroupsAndOpenExams() {
        storeSession()
        replyDashboard()
        runBlocking {
            // The queued submission is written straight to the local database, so the sync line
            // must count it without any network call.
            app.database.pendingExamSubmissionDao().insertSubmission(PendingExamSubmissionEntity("p1", "r9", "s1", "[]", 1L))
        }
        val activity = dashboard()
        activity.awaitLoaded()

        assertEquals("Ada Lovelace", activity.text(R.id.studentNameTextView))
        assertEquals("Grade 7 • English", activity.text(R.id.studentDetailsTextView))
        // The counts follow from replyDashboard: 2 groups; 1 result; and 3 rosters less the
        // completed r1, which leaves 2 open.
        assertEquals("2", activity.text(R.id.coursesCountTextView))
        assertEquals("1", activity.text(R.id.completedCountTextView))
        assertEquals("2", activity.text(R.id.progressCountTextView))
        assertEquals("1 exam submission(s) waiting to sync", activity.text(R.id.syncStatusTextView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.syncStatusTextView).visibility)

        val groups = activity.findViewById<RecyclerView>(R.id.subjectsRecyclerView)
        val exams = activity.findViewById<RecyclerView>(R.id.examsRecyclerView)
        assertEquals("Sciences", groups.rowText(0, R.id.groupNameTextView))
        assertEquals("Physics and Biology", groups.rowText(0, R.id.groupDescriptionTextView))
        // The completed roster r1 is left out
        assertEquals(2, exams.adapter!!.itemCount)
        assertEquals("Algebra", exams.rowText(0, R.id.examTitleTextView))
        assertEquals("Mathematics", exams.rowText(0, R.id.examSubjectTextView))
        assertEquals("40 min", exams.rowText(0, R.id.examDurationTextView))
        // Calls carry the stored token tok1 as a Bearer header, and the results query names the
        // stored student s1.
        assertEquals("Bearer tok1", requestsTo("/exam-rosters")[0].getHeader("Authorization"))
        assertEquals("studentId=s1", requestsTo("/exam-results")[0].requestUrl!!.encodedQuery)
    }

    @Test
    fun sectionsToggleRowsOpenScreensAndPullToRefreshReloads() {
        storeSession()
        replyDashboard()
        val activity = dashboard()
        activity.awaitLoaded()
        val groups = activity.findViewById<RecyclerView>(R.id.subjectsRecyclerView)
        val exams = activity.findViewById<RecyclerView>(R.id.examsRecyclerView)
        assertEquals(View.VISIBLE, groups.visibility)
        // The subjects section starts open with its arrow turned 180 degrees. Each header tap
        // flips both the list visibility and the arrow.
        assertEquals(180f, activity.findViewById<ImageView>(R.id.subjectsArrowIcon).rotation)

        activity.findViewById<View>(R.id.subjectsHeaderCard).performClick()
        assertEquals(View.GONE, groups.visibility)
        assertEquals(0f, activity.findViewById<ImageView>(R.id.subjectsArrowIcon).rotation)
        activity.findViewById<View>(R.id.subjectsHeaderCard).performClick()
        assertEquals(View.VISIBLE, groups.visibility)

        // This call only waits for row 1 to be laid out before it is clicked.
        groups.rowText(1, R.id.groupNameTextView)
        groups.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val group = nextStarted(activity)!!
        assertEquals(SubjectsActivity::class.java.name, group.component!!.className)
        assertEquals("g2", group.getStringExtra("group_id"))
        assertEquals("Languages", group.getStringExtra("group_name"))

        // With r1 left out, the open list is r2 then r3, so position 1 is Geometry with the
        // default 40 minutes.
        exams.rowText(1, R.id.examTitleTextView)
        exams.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val exam = nextStarted(activity)!!
        assertEquals(ExamTakingActivity::class.java.name, exam.component!!.className)
        assertEquals("r3", exam.getStringExtra("exam_id"))
        assertEquals("Geometry", exam.getStringExtra("exam_title"))
        assertEquals(40, exam.getIntExtra("exam_duration", 0))

        shadowOf(activity).clickMenuItem(R.id.action_subjects)
        assertEquals(SubjectsActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        shadowOf(activity).clickMenuItem(R.id.action_exams)
        assertEquals(ExamListActivity::class.java.name, nextStarted(activity)!!.component!!.className)

        // After the refresh only r2 comes back, so the open count drops to 1, and the rosters
        // endpoint has now been called twice.
        reply("GET", "/exam-rosters", """{"examRosters":[${roster("r2", "Algebra")}]}""")
        pullToRefresh(activity.findViewById(R.id.swipeRefreshLayout))
        idleUntil { activity.text(R.id.progressCountTextView) == "1" }
        assertEquals(2, requestsTo("/exam-rosters").size)
    }

    @Test
    fun aFailedExamCallKeepsTheOpenCountAndNoPendingLineWithoutQueuedSubmissions() {
        storeSession()
        replyDashboard()
        val activity = dashboard()
        activity.awaitLoaded()
        // With no queued submission, the sync line stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.syncStatusTextView).visibility)

        // Both exam calls fail on refresh. The test expects the open count to stay at 2 from the
        // first load while the completed count shows 0.
        reply("GET", "/exam-rosters", "down", code = 500)
        reply("GET", "/exam-results", "down", code = 500)
        pullToRefresh(activity.findViewById(R.id.swipeRefreshLayout))
        idleUntil { requestsTo("/exam-rosters").size == 2 && !activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
        assertEquals("2", activity.text(R.id.progressCountTextView))
        assertEquals("0", activity.text(R.id.completedCountTextView))
    }

    @Test
    fun aProfileErrorIsToldAndStopsThePullToRefreshSpinner() {
        storeSession(withProfile = false)
        // Without stored details the dashboard asks /students/me, and the 500 reply is shown as a
        // toast built from the status code and body.
        reply("GET", "/students/me", "gone", code = 500)
        val activity = dashboard()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Profile Error: Server returned 500: gone" }
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The spinner is set by hand because pullToRefresh does not start it. The second profile
        // request must still end with the spinner stopped.
        layout.isRefreshing = true
        pullToRefresh(layout)
        idleUntil { requestsTo("/students/me").size == 2 && !layout.isRefreshing }
    }

    /**
     * Opens a 40-minute exam on roster r2 and returns the timer's first text, which shows how the
     * stored special-needs flag scales the time.
     */
    private fun timerStartOfA40MinuteExam(): String {
        reply("GET", "/exam-roster-questions/r2", """{"questions":[{"_id":"q1","examRosterId":"r2","question":"2 + 2 = ?","options":["3","4"]}]}""")
        val intent = Intent(app, ExamTakingActivity::class.java).putExtra("exam_id", "r2").putExtra("exam_duration", 40)
        val timer = Robolectric.buildActivity(ExamTakingActivity::class.java, intent).setup().get().findViewById<TextView>(R.id.timerTextView)
        idleUntil { timer.text.isNotEmpty() }
        return timer.text.toString()
    }

    @Test
    fun firstLoginAsksAboutSpecialNeedsAndYesGivesOneAndAHalfTimesTheExamTime() {
        storeSession(withProfile = false)
        replyDashboard()
        // A null lastLogin marks a first sign-in, and that is when the dashboard asks the
        // special-needs question.
        reply("GET", "/students/me", """{"student":{"_id":"s1","userId":{"name":"Ada Lovelace","lastLogin":null},"grade":"7","language":"English"}}""")
        reply("PUT", "/students/me", "{}")
        val activity = dashboard()

        awaitDialog("Special Needs Student").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { requestsTo("/students/me").any { it.method == "PUT" } }
        // Answering yes sends exactly this PUT body and stores the flag. 40 minutes times 1.5
        // gives the 60:00 start.
        assertEquals("""{"isSpecialNeeds":true}""", requestsTo("/students/me").first { it.method == "PUT" }.body.readUtf8())
        idleUntil { runBlocking { app.authRepository.isSpecialNeeds() } }
        assertEquals("Ada Lovelace", activity.text(R.id.studentNameTextView))

        assertEquals("60:00", timerStartOfA40MinuteExam())
    }

    @Test
    fun aReturningStudentIsNotAskedAndTheTimerKeepsTheExamsDuration() {
        storeSession(withProfile = false)
        replyDashboard()
        // A set lastLogin means no question is asked, and the timer starts at the plain 40:00.
        reply("GET", "/students/me", """{"student":{"_id":"s1","userId":{"name":"Ada Lovelace","lastLogin":"2026-12-01T08:00:00Z"},"grade":"7","language":"English"}}""")
        dashboard().awaitLoaded()
        assertNull(shownDialog("Special Needs Student"))

        assertEquals("40:00", timerStartOfA40MinuteExam())
    }

    private fun dashboardWithFees(inArrears: Boolean): DashboardActivity {
        storeSession()
        replyDashboard()
        // Only the inArrears flag differs between the two fee tests.
        reply("GET", "/students/me/payment-status", """{"inArrears":$inArrears}""")
        return dashboard().also { it.awaitLoaded() }
    }

    @Test
    fun feesInArrearsLockTheAccountFromJuneThirtieth() {
        val activity = dashboardWithFees(inArrears = true)
        assertEquals("Bearer tok1", requestsTo("/students/me/payment-status")[0].getHeader("Authorization"))

        // The lock applies from June 30 of the current year. Before that day the test only checks
        // that no lock dialog appears, so which branch runs depends on the run date.
        val today = Calendar.getInstance()
        val lockDay = Calendar.getInstance().apply { set(today.get(Calendar.YEAR), Calendar.JUNE, 30, 0, 0, 0) }
        if (today.before(lockDay)) {
            assertNull(shownDialog("Account Locked"))
            return
        }
        val locked = awaitDialog("Account Locked")
        // The lock dialog cannot be dismissed. Its only button opens LoginActivity, finishes the
        // dashboard and clears the stored token.
        assertFalse(shadowOf(locked).isCancelable)
        locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, awaitStarted(activity).component!!.className)
        assertTrue(activity.isFinishing)
        assertNull(runBlocking { app.authRepository.getToken() })
    }

    @Test
    fun feesPaidLeaveTheAccountOpen() {
        val activity = dashboardWithFees(inArrears = false)
        assertTrue(requestsTo("/students/me/payment-status").isNotEmpty())
        assertNull(shownDialog("Account Locked"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aNewerVersionIsOfferedAndAnEqualOneIsNot() {
        storeSession()
        replyDashboard()
        // The test expects 13 to be above this build's versionCode and 12 not to be, so only the
        // first dashboard offers the update.
        reply("GET", "/android-app/version.json", """{"versionCode":13,"versionName":"2.3","apkUrl":"https://app.school-portal.example/app-2.3.apk","releaseNotes":"Faster sync"}""")
        val activity = dashboard()
        val update = awaitDialog("Update Available")
        assertTrue(update.findViewById<TextView>(android.R.id.message)!!.text.contains("2.3"))
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val open = awaitStarted(activity)
        assertEquals(Intent.ACTION_VIEW, open.action)
        // Update hands the apkUrl to an ACTION_VIEW intent.
        assertEquals("https://app.school-portal.example/app-2.3.apk", open.dataString)

        reply("GET", "/android-app/version.json", """{"versionCode":12,"versionName":"2.2","apkUrl":"https://app.school-portal.example/app-2.2.apk"}""")
        // Clearing the recorded dialogs keeps the first offer from being found again.
        ShadowDialog.reset()
        dashboard().awaitLoaded()
        idleUntil { requestsTo("/android-app/version.json").size == 2 }
        // The second version reply has been served, but it is handled on the main thread. The
        // pause and idle let that finish before checking that no dialog appeared.
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shownDialog("Update Available"))
    }
}
