/*
 * Exercises the exam list, exam taking, result screens and the exam repository under Robolectric,
 * against canned replies on the test server. Each screen test sets up a stored session and
 * replies, builds an activity, then waits with idleUntil until the asynchronous load shows on
 * screen. The taking tests answer through choose and confirm through the dialog helpers. They then
 * read back the submitted body, the result screen or the queued database row. The last test calls
 * the repository directly to show when cached questions and exams are returned and when the server
 * is asked.
 */
package com.valvirex.homeschool.student

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.valvirex.homeschool.student.data.local.entity.ExamQuestionEntity
import com.google.gson.Gson
import com.valvirex.homeschool.student.data.model.ExamResult
import com.valvirex.homeschool.student.ui.dashboard.DashboardActivity
import com.valvirex.homeschool.student.ui.exams.ExamListActivity
import com.valvirex.homeschool.student.ui.exams.ExamResultActivity
import com.valvirex.homeschool.student.ui.exams.ExamTakingActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExamsTest : AppTestBase() {

    /**
     * Server result reused by the submit replies and, with its status swapped, by
     * aFailedResultShowsFailed; 3 of 4 points and 75.0 are expected on the result screen as
     * "Score: 3 / 4" and "75.0%".
     */
    private val result = """{"_id":"x1","examRosterId":"r2","studentId":"s1","answers":[{"questionId":"q1","selectedAnswer":"4"}],
        "totalScore":3,"maxScore":4,"percentage":75.0,"status":"passed","submittedAt":"2026-12-17T10:00:00Z"}"""

    /**
     * Two questions for roster r2, with image URLs on the test server so their fetches can be
     * counted. q1's options at positions 0, 1, 2 are "3", "4", "5", so choose(1) picks "4" and
     * choose(0) picks "3". q2 has order 3, and the cache test expects a cached question to sort
     * between the two.
     */
    private fun replyQuestions() = reply("GET", "/exam-roster-questions/r2", """{"questions":[{"_id":"q1","examRosterId":"r2",
        "question":"2 + 2 = ?","imageUrl":"${server.url("/files/sum.png")}","imageUrls":["${server.url("/files/a.png")}","${server.url("/files/b.png")}"],
        "options":["3","4","5"],"correctAnswer":"4","points":3,"order":1},
        {"_id":"q2","examRosterId":"r2","question":"3 + 3 = ?","options":["6","7"],"correctAnswer":"6","points":1,"order":3}]}""")

    /**
     * The duration extra is read in minutes, as the timer test expects 1 to show as "01:00".
     */
    private fun examScreen(duration: Int = 40): ExamTakingActivity {
        val intent = Intent(app, ExamTakingActivity::class.java)
            .putExtra("exam_id", "r2").putExtra("exam_title", "Algebra").putExtra("exam_duration", duration)
        val activity = Robolectric.buildActivity(ExamTakingActivity::class.java, intent).setup().get()
        // Three radio buttons mean q1's options are on screen, so the questions have arrived
        // before any caller reads the views.
        idleUntil { activity.findViewById<RadioGroup>(R.id.optionsRadioGroup).childCount == 3 }
        return activity
    }

    /**
     * Clicks the radio button at position among the current question's options; the cast fails if
     * that child is not a RadioButton.
     */
    private fun ExamTakingActivity.choose(position: Int) =
        (findViewById<RadioGroup>(R.id.optionsRadioGroup).getChildAt(position) as RadioButton).performClick()

    private fun latestAlert(): AlertDialog {
        // Runs pending main-thread work so a dialog shown by the preceding click exists before it
        // is read; the cast fails if the latest dialog is not an AppCompat AlertDialog.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Reads the title through the AppCompat alert title view; the !! throws if the dialog has no
     * such view.
     */
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun awaitAlert(title: String): AlertDialog {
        // Waits for a showing dialog with this exact title, because the result dialogs appear only
        // after the submit request returns, and until then an earlier dialog may still be the
        // latest.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && it.title() == title } == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun theListShowsRostersAndOpensOne() {
        storeSession()
        reply("GET", "/exam-rosters", """{"examRosters":[{"_id":"r2","subjectId":{"_id":"m1","name":"Mathematics"},"title":"Algebra","startDate":"2026-12-01","duration":40}]}""")
        val activity = Robolectric.buildActivity(ExamListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.examsRecyclerView)
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Algebra", row.findViewById<TextView>(R.id.examTitleTextView).text.toString())
        assertEquals("Starts: 2026-12-01", row.findViewById<TextView>(R.id.examDateTextView).text.toString())
        // The list request carries only grade and language, in that order, with the values this
        // stored session is expected to supply.
        assertEquals("grade=7&language=English", requestsTo("/exam-rosters")[0].requestUrl!!.encodedQuery)

        row.performClick()
        // The tapped row starts the taking screen with the roster's id and duration as extras, the
        // same extras examScreen passes.
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(ExamTakingActivity::class.java.name, open.component!!.className)
        assertEquals("r2", open.getStringExtra("exam_id"))
        assertEquals(40, open.getIntExtra("exam_duration", 0))
    }

    @Test
    fun theListTellsAnEmptyListAndAFailure() {
        storeSession()
        reply("GET", "/exam-rosters", """{"examRosters":[]}""")
        val empty = Robolectric.buildActivity(ExamListActivity::class.java).setup().get()
        idleUntil { empty.findViewById<View>(R.id.emptyTextView).visibility == View.VISIBLE }
        assertEquals(View.GONE, empty.findViewById<View>(R.id.examsRecyclerView).visibility)

        // A 503 with body "closed" must show both the status code and the body in the empty text.
        reply("GET", "/exam-rosters", "closed", code = 503)
        val failed = Robolectric.buildActivity(ExamListActivity::class.java).setup().get()
        val text = failed.findViewById<TextView>(R.id.emptyTextView)
        idleUntil { text.text.startsWith("Failed to load exams") }
        assertEquals("Failed to load exams: Exams API Error (503): closed", text.text.toString())
    }

    @Test
    fun takeAndSubmitShowsTheServersResult() {
        storeSession()
        replyQuestions()
        reply("POST", "/exam-results/submit", """{"message":"ok","result":$result}""")
        val activity = examScreen()
        assertEquals("2 + 2 = ?", activity.findViewById<TextView>(R.id.questionTextView).text.toString())
        assertEquals("Question 1 of 2", activity.findViewById<TextView>(R.id.questionCounterTextView).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.questionImageView).visibility)
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.imageContainer).childCount)
        idleUntil { listOf("/files/sum.png", "/files/a.png", "/files/b.png").all { requestsTo(it).isNotEmpty() } }

        // Position 1 of q1 is "4", the answer the submit body expects for q1.
        activity.choose(1)
        // choosing moves on to the next question, whose answer is its own
        assertEquals("Question 2 of 2", activity.findViewById<TextView>(R.id.questionCounterTextView).text.toString())
        assertEquals("3 + 3 = ?", activity.findViewById<TextView>(R.id.questionTextView).text.toString())
        // Position 0 of q2 is "6".
        activity.choose(0)
        activity.findViewById<Button>(R.id.submitButton).performClick()
        // Submitting asks first; nothing is sent until the positive button of the "Submit Exam"
        // dialog is clicked.
        val confirm = latestAlert()
        assertEquals("Submit Exam", confirm.title())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        awaitAlert("Exam Completed").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Answers go in question order, each carrying the option text rather than its position.
        assertEquals("""{"examRosterId":"r2","answers":[{"questionId":"q1","selectedAnswer":"4"},{"questionId":"q2","selectedAnswer":"6"}]}""",
            requestsTo("/exam-results/submit")[0].body.readUtf8())
        assertEquals("Bearer tok1", requestsTo("/exam-results/submit")[0].getHeader("Authorization"))
        // Dismissing the completion dialog starts the result screen and finishes the taking
        // screen.
        val show = awaitStarted(activity)
        assertEquals(ExamResultActivity::class.java.name, show.component!!.className)
        assertTrue(activity.isFinishing)

        // The started intent is fed straight into the result screen, so the result travels as an
        // extra of that intent.
        val screen = Robolectric.buildActivity(ExamResultActivity::class.java, show).setup().get()
        assertEquals("Score: 3 / 4", screen.findViewById<TextView>(R.id.scoreTextView).text.toString())
        assertEquals("75.0%", screen.findViewById<TextView>(R.id.percentageTextView).text.toString())
        assertEquals("PASSED", screen.findViewById<TextView>(R.id.statusTextView).text.toString())
        screen.findViewById<Button>(R.id.backButton).performClick()
        val back = shadowOf(screen).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, back.component!!.className)
        // The flags must be exactly CLEAR_TOP, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.flags)
    }

    @Test
    fun aFailedResultShowsFailed() {
        // Only the status text changes while the score stays 3 of 4, so the status line follows
        // the status field, upper-cased.
        val failed = Gson().fromJson(result.replace("\"passed\"", "\"failed\""), ExamResult::class.java)
        val screen = Robolectric.buildActivity(ExamResultActivity::class.java,
            Intent(app, ExamResultActivity::class.java).putExtra("result", failed)).setup().get()
        assertEquals("FAILED", screen.findViewById<TextView>(R.id.statusTextView).text.toString())
    }

    @Test
    fun aFailedSubmitIsQueued() {
        storeSession()
        replyQuestions()
        // A 502 makes the submit fail, which the screen reports as "Exam Saved" and keeps in the
        // database.
        reply("POST", "/exam-results/submit", "offline", code = 502)
        val activity = examScreen()
        // Only q1 is answered, with "3"; q2 stays unanswered and is absent from the queued
        // answers.
        activity.choose(0)
        activity.findViewById<Button>(R.id.submitButton).performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        awaitAlert("Exam Saved")
        // runBlocking because the DAO call suspends; the row keeps all answers as one JSON string.
        val queued = runBlocking { app.database.pendingExamSubmissionDao().getPendingSubmissions() }
        assertEquals(1, queued.size)
        assertEquals("r2" to "s1", queued[0].examRosterId to queued[0].studentId)
        assertEquals("""[{"questionId":"q1","selectedAnswer":"3"}]""", queued[0].answers)
    }

    @Test
    fun timeUpSubmitsByItselfAndUpAsksBeforeLeaving() {
        storeSession()
        replyQuestions()
        reply("POST", "/exam-results/submit", """{"message":"ok","result":$result}""")
        // One minute of exam time, which the timer shows as "01:00".
        val activity = examScreen(duration = 1)
        val timer = activity.findViewById<TextView>(R.id.timerTextView)
        idleUntil { timer.text.toString() == "01:00" }
        activity.choose(1)

        // Up asks before leaving; the negative button keeps the exam open with its timer running.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        val exit = latestAlert()
        assertEquals("Exit Exam", exit.title())
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // Advancing the main looper 61 simulated seconds runs the timer past its minute without
        // waiting in real time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("00:00", timer.text.toString())
        assertTrue(ShadowToast.showedToast("Time's up! Submitting exam..."))
        awaitAlert("Exam Completed")
        // Exactly one request: time-up submits once, with the answer chosen before Up.
        assertEquals(1, requestsTo("/exam-results/submit").size)
    }

    @Test
    fun questionsAndExamsComeFromTheCacheFirstAndFromItWhenTheServerFails() = runBlocking {
        val repository = app.examRepository
        // Cached row for roster r2 with its options stored as the string "[3, 4]", inserted before
        // any server call so the first read finds it.
        app.database.examQuestionDao().insertQuestion(
            ExamQuestionEntity("q9", null, "r2", "Cached question", null, "[3, 4]", "4", null, 1, 2)
        )
        replyQuestions()
        // Without forceRefresh the cached row is returned and the server gets no request, although
        // a reply is set.
        assertEquals(listOf("Cached question"), repository.getExamQuestions("Bearer tok1", "r2").getOrThrow().map { it.question })
        assertTrue(requestsTo("/exam-roster-questions/r2").isEmpty())
        // forceRefresh returns only the server's two questions, not the cached one.
        assertEquals(listOf("2 + 2 = ?", "3 + 3 = ?"), repository.getExamQuestions("Bearer tok1", "r2", forceRefresh = true).getOrThrow().map { it.question })

        reply("GET", "/exam-roster-questions/r2", "down", code = 500)
        // the cache, in question order, with each question's options
        val fallback = repository.getExamQuestions("Bearer tok1", "r2", forceRefresh = true).getOrThrow()
        // The refresh stored q1 and q2 without removing q9, so the fallback holds all three.
        assertEquals(listOf("2 + 2 = ?", "Cached question", "3 + 3 = ?"), fallback.map { it.question })
        assertEquals(listOf("3", "4", "5"), fallback[0].options)

        reply("GET", "/exams", """{"exams":[{"_id":"e1","subjectId":{"_id":"m1","name":"Mathematics"},"title":"Algebra test","grade":"7","language":"English"},
            {"_id":"e2","subjectId":{"_id":"b1","name":"Biology"},"title":"Cells","grade":"7","language":"English"}]}""")
        assertEquals(2, repository.getExams("Bearer tok1", grade = "7", language = "English").getOrThrow().size)
        assertEquals("grade=7&language=English", requestsTo("/exams")[0].requestUrl!!.encodedQuery)
        // subjectId picks the cache rows before grade and language
        assertEquals(listOf("Cells"), repository.getExams("Bearer tok1", subjectId = "b1", grade = "7", language = "English").getOrThrow().map { it.title })
        // Still one request, so the subject-filtered call was answered from the rows the first
        // call cached.
        assertEquals(1, requestsTo("/exams").size)

        reply("GET", "/exams", "down", code = 500)
        val cached = repository.getExams("Bearer tok1", grade = "7", language = "English", forceRefresh = true).getOrThrow()
        // A forced refresh against a 500 falls back to both cached exams, compared as a set since
        // their order is not checked, and the nested subject name survives the cache.
        assertEquals(setOf("Algebra test", "Cells"), cached.map { it.title }.toSet())
        assertEquals("Mathematics", cached.first { it.id == "e1" }.subjectId.name)
        // No cached exam has grade 8, so the fallback yields a failure rather than an empty list.
        assertTrue(repository.getExams("Bearer tok1", grade = "8", language = "English", forceRefresh = true).isFailure)
        // a grade alone still filters the cache
        assertTrue(repository.getExams("Bearer tok1", grade = "8").isFailure)
    }
}
