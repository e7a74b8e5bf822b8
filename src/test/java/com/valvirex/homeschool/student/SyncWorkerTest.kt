/*
 * Runs SyncWorker through WorkManager under Robolectric against canned HTTP replies, then checks
 * what it stored, sent and left queued. Each test queues at most one pending submission and
 * enqueues a one-time request. It polls that request's WorkInfo until it is finished, then
 * inspects the Room tables and the recorded requests. The tests cover a full sync, a submission
 * the server rejects with 409, and a run with no session.
 */
package com.valvirex.homeschool.student

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.valvirex.homeschool.student.data.local.entity.PendingExamSubmissionEntity
import com.valvirex.homeschool.student.worker.SyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest : AppTestBase() {

    private val pendingDao get() = app.database.pendingExamSubmissionDao()

    /**
     * The answers field is stored as raw JSON. The first test expects the worker to forward it
     * unchanged in the submit body, with the second field, r1, sent as examRosterId.
     */
    private fun signInAndQueueOneSubmission() = runBlocking {
        storeSession()
        pendingDao.insertSubmission(
            PendingExamSubmissionEntity("p1", "r1", "s1", """[{"questionId":"q1","selectedAnswer":"4"}]""", 1L)
        )
    }

    private fun runSync(): WorkInfo {
        val workManager = WorkManager.getInstance(app)
        val request = OneTimeWorkRequestBuilder<SyncWorker>().build()
        workManager.enqueue(request)
        var info: WorkInfo? = null
        // The WorkInfo from each poll is kept, so the one that passed the finished check is
        // returned. Finished includes SUCCEEDED, FAILED and CANCELLED, so callers must assert the
        // state themselves.
        idleUntil(20_000) { workManager.getWorkInfoById(request.id).get().also { info = it }.state.isFinished }
        return info!!
    }

    @Test
    fun appSchedulesTheSyncThatStoresSubjectsExamsAndSendsQueuedSubmissions() {
        // Nothing has been enqueued before this point, so this entry must come from app start-up.
        // WorkManager tags each request with its worker's class name, which the next assertion
        // relies on.
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("homeschool_sync").get()
        assertEquals(1, scheduled.size)
        assertTrue(scheduled[0].tags.contains(SyncWorker::class.java.name))

        signInAndQueueOneSubmission()
        reply("GET", "/subjects", """{"subjects":[{"_id":"m1","name":"Mathematics","code":"MAT7","grade":"7","language":"English"}]}""")
        reply("GET", "/exams", """{"exams":[{"_id":"e1","subjectId":{"_id":"m1","name":"Mathematics"},"title":"Algebra test","grade":"7","language":"English","duration":30}]}""")
        reply("POST", "/exam-results/submit", """{"message":"ok","result":{"_id":"x1","examRosterId":"r1","studentId":"s1","answers":[],
            "totalScore":1,"maxScore":1,"percentage":100.0,"status":"passed","submittedAt":"2026-12-17T10:00:00Z"}}""")

        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)

        runBlocking {
            assertEquals(listOf("Mathematics"), app.database.subjectDao().getAllSubjects().map { it.name })
            assertEquals(listOf("Algebra test"), app.database.examDao().getAllExams().map { it.title })
            assertTrue(pendingDao.getAllPendingSubmissions().isEmpty())
        }
        for (path in listOf("/subjects", "/exams", "/exam-results/submit")) {
            assertEquals(path, "Bearer tok1", requestsTo(path).last().getHeader("Authorization"))
        }
        assertEquals("grade=7&language=English", requestsTo("/subjects").last().requestUrl!!.encodedQuery)
        assertEquals("""{"examRosterId":"r1","answers":[{"questionId":"q1","selectedAnswer":"4"}]}""",
            requestsTo("/exam-results/submit").last().body.readUtf8())
    }

    @Test
    fun aRejectedSubmissionStaysMarkedFailed() {
        signInAndQueueOneSubmission()
        reply("POST", "/exam-results/submit", """{"message":"closed"}""", code = 409)

        // A 409 does not fail the job: the work still succeeds, and the row is kept and marked
        // failed rather than deleted.
        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)

        val rows = runBlocking { pendingDao.getAllPendingSubmissions() }
        assertEquals(listOf("p1" to "failed"), rows.map { it.id to it.status })
    }

    @Test
    fun signedOutItDoesNothingAndSucceeds() {
        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)
        // With no session stored, the worker makes no HTTP call at all, yet still reports success.
        assertTrue(requests.isEmpty())
    }
}
