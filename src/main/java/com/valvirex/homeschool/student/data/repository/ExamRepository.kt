/*
 * Loads exams, exam rosters, questions and results from the remote API, and keeps exams and
 * questions in local DAOs so they can be read offline. Exam and question reads check the cache
 * first unless a refresh is forced. On a miss they fetch from the network and write the result to
 * the cache. If the network fails they fall back to the same cache lookup. Submissions that cannot
 * be sent are saved as pending rows holding JSON answers, which `syncPendingSubmissions` later
 * replays. Each row is deleted on success or marked "failed" otherwise, and every public call runs
 * on `Dispatchers.IO`.
 */
package com.valvirex.homeschool.student.data.repository

import android.content.Context
import com.valvirex.homeschool.student.data.local.dao.ExamDao
import com.valvirex.homeschool.student.data.local.dao.ExamQuestionDao
import com.valvirex.homeschool.student.data.local.dao.PendingExamSubmissionDao
import com.valvirex.homeschool.student.data.local.entity.ExamEntity
import com.valvirex.homeschool.student.data.local.entity.PendingExamSubmissionEntity
import com.valvirex.homeschool.student.data.local.entity.toEntity
import com.valvirex.homeschool.student.data.local.entity.toModel
import com.valvirex.homeschool.student.data.model.Exam
import com.valvirex.homeschool.student.data.model.ExamQuestion
import com.valvirex.homeschool.student.data.model.ExamResult
import com.valvirex.homeschool.student.data.model.ExamRoster
import com.valvirex.homeschool.student.data.remote.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExamRepository(
    private val apiService: ApiService,
    private val examDao: ExamDao,
    private val examQuestionDao: ExamQuestionDao,
    private val pendingExamSubmissionDao: PendingExamSubmissionDao,
    private val context: Context
) {

    /**
     * The same key-selection `when` appears three times: for the cache-first read, after a bad
     * response, and after an exception. A change to the key rules must be made in all three
     * places.
     */
    suspend fun getExams(
        token: String,
        subjectId: String? = null,
        grade: String? = null,
        language: String? = null,
        forceRefresh: Boolean = false
    ): Result<List<Exam>> = withContext(Dispatchers.IO) {
        try {
            if (!forceRefresh) {
                // Cache key priority: subjectId wins over grade and language. Grade or language
                // given alone filters all exams by that one.
                val cachedExams = when {
                    subjectId != null -> examDao.getExamsBySubjectId(subjectId)
                    // Both values are needed for this query. For example, grade "5" with a null
                    // language falls to the else branch, which filters every cached exam by grade
                    // alone.
                    grade != null && language != null -> examDao.getExamsByGradeAndLanguage(grade, language)
                    else -> examDao.getAllExams().matching(grade, language)
                }

                // An empty cache result counts as a miss, so a filter that has no cached exams
                // always goes to the network.
                if (cachedExams.isNotEmpty()) {
                    return@withContext Result.success(cachedExams.map { it.toModel() })
                }
            }

            val response = apiService.getExams(token, subjectId, grade, language)
            if (response.isSuccessful && response.body() != null) {
                val exams = response.body()!!.exams
                // The fetched list is written to the cache and returned as received, not read back
                // from the DAO.
                examDao.insertExams(exams.map { it.toEntity() })
                Result.success(exams)
            } else {
                // This runs for a non-success status or a null body. It also runs when
                // `forceRefresh` was true, so a forced refresh can still return cached data.
                val cachedExams = when {
                    subjectId != null -> examDao.getExamsBySubjectId(subjectId)
                    grade != null && language != null -> examDao.getExamsByGradeAndLanguage(grade, language)
                    else -> examDao.getAllExams().matching(grade, language)
                }

                if (cachedExams.isNotEmpty()) {
                    Result.success(cachedExams.map { it.toModel() })
                } else {
                    Result.failure(Exception("Failed to fetch exams and no cached data available"))
                }
            }
        } catch (e: Exception) {
            // This catch handles exceptions from the API call and from `insertExams`. The DAO
            // lookups here are outside any try, so an exception from them leaves the function
            // instead of becoming a `Result.failure`.
            val cachedExams = when {
                subjectId != null -> examDao.getExamsBySubjectId(subjectId)
                grade != null && language != null -> examDao.getExamsByGradeAndLanguage(grade, language)
                else -> examDao.getAllExams().matching(grade, language)
            }

            if (cachedExams.isNotEmpty()) {
                Result.success(cachedExams.map { it.toModel() })
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Rosters are never cached, so any failure goes straight to the caller. The message carries
     * the HTTP code and the error body text, for example "Exams API Error (500): …".
     */
    suspend fun getExamRosters(
        token: String,
        grade: String? = null,
        language: String? = null
    ): Result<List<ExamRoster>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getExamRosters(token, grade, language)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.examRosters)
            } else {
                val errorMsg = response.errorBody()?.string() ?: "Unknown server error"
                Result.failure(Exception("Exams API Error (${response.code()}): $errorMsg"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getCompletedExamIds(
        token: String,
        studentId: String
    ): Result<Set<String>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getExamResults(token, studentId)
            if (response.isSuccessful && response.body() != null) {
                // The set holds roster ids, not exam ids, and several results for the same roster
                // collapse into one entry.
                val completedIds = response.body()!!.results.map { it.examRosterId }.toSet()
                Result.success(completedIds)
            } else {
                Result.failure(Exception("Failed to fetch completed exams"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Any cached row is returned without contacting the server. There is no refresh flag, so a
     * cached exam stays as it is until something else overwrites it.
     */
    suspend fun getExamById(token: String, examId: String): Result<Exam> = withContext(Dispatchers.IO) {
        try {
            val cachedExam = examDao.getExamById(examId)
            if (cachedExam != null) {
                return@withContext Result.success(cachedExam.toModel())
            }

            val response = apiService.getExamById(token, examId)
            if (response.isSuccessful && response.body() != null) {
                val exam = response.body()!!.exam
                examDao.insertExam(exam.toEntity())
                Result.success(exam)
            } else {
                Result.failure(Exception("Failed to fetch exam"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Uses the same cache-first, network-then-cache-fallback pattern as `getExams`, with the
     * roster id as the only cache key.
     */
    suspend fun getExamQuestions(
        token: String,
        examRosterId: String,
        forceRefresh: Boolean = false
    ): Result<List<ExamQuestion>> = withContext(Dispatchers.IO) {
        try {
            if (!forceRefresh) {
                val cachedQuestions = examQuestionDao.getQuestionsByExamRosterId(examRosterId)
                if (cachedQuestions.isNotEmpty()) {
                    return@withContext Result.success(cachedQuestions.map { it.toModel() })
                }
            }

            val response = apiService.getExamRosterQuestions(token, examRosterId)
            if (response.isSuccessful && response.body() != null) {
                val questions = response.body()!!.questions
                examQuestionDao.insertQuestions(questions.map { it.toEntity() })
                Result.success(questions)
            } else {
                val cachedQuestions = examQuestionDao.getQuestionsByExamRosterId(examRosterId)
                if (cachedQuestions.isNotEmpty()) {
                    Result.success(cachedQuestions.map { it.toModel() })
                } else {
                    Result.failure(Exception("Failed to fetch exam questions"))
                }
            }
        } catch (e: Exception) {
            val cachedQuestions = examQuestionDao.getQuestionsByExamRosterId(examRosterId)
            if (cachedQuestions.isNotEmpty()) {
                Result.success(cachedQuestions.map { it.toModel() })
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Whenever the send fails, the answers are stored for later sync. The caller still receives a
     * failure, and its message tells a rejected response apart from a thrown exception.
     */
    suspend fun submitExamResult(
        token: String,
        examRosterId: String,
        studentId: String,
        answers: List<com.valvirex.homeschool.student.data.remote.AnswerSubmission>
    ): Result<ExamResult> = withContext(Dispatchers.IO) {
        try {
            val submission = com.valvirex.homeschool.student.data.remote.ExamSubmissionRequest(
                examRosterId = examRosterId,
                answers = answers
            )

            val response = apiService.submitExamResult(token, submission)
            // A successful status with a null body also goes to the else branch, so that
            // submission is queued again as pending.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.result)
            } else {
                savePendingSubmission(examRosterId, studentId, answers)
                Result.failure(Exception("Failed to submit exam, saved for later sync"))
            }
        } catch (e: Exception) {
            // If `savePendingSubmission` itself throws here, the exception leaves the function
            // rather than being wrapped.
            savePendingSubmission(examRosterId, studentId, answers)
            Result.failure(Exception("Network error, exam saved for later sync"))
        }
    }

    /**
     * Each call inserts a new row under a random UUID, so repeated failures for the same roster
     * create separate rows. The answers are serialized as a Gson JSON array, and `submittedAt`
     * holds epoch milliseconds.
     */
    private suspend fun savePendingSubmission(
        examRosterId: String,
        studentId: String,
        answers: List<com.valvirex.homeschool.student.data.remote.AnswerSubmission>
    ) {
        val answersJson = com.google.gson.Gson().toJson(answers)
        val pendingSubmission = PendingExamSubmissionEntity(
            id = java.util.UUID.randomUUID().toString(),
            examRosterId = examRosterId,
            studentId = studentId,
            answers = answersJson,
            submittedAt = System.currentTimeMillis(),
            status = "pending"
        )
        pendingExamSubmissionDao.insertSubmission(pendingSubmission)
    }

    /**
     * Each submission has its own try, so one bad row does not stop the rest. The outer catch only
     * sees failures from reading the pending list.
     */
    suspend fun syncPendingSubmissions(token: String): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val pendingSubmissions = pendingExamSubmissionDao.getPendingSubmissions()
            var syncedCount = 0

            for (submission in pendingSubmissions) {
                try {
                    // Decodes the array that `savePendingSubmission` wrote with `toJson` and turns
                    // it back into a list for the request.
                    val answers = com.google.gson.Gson().fromJson(
                        submission.answers,
                        Array<com.valvirex.homeschool.student.data.remote.AnswerSubmission>::class.java
                    ).toList()

                    val submissionRequest = com.valvirex.homeschool.student.data.remote.ExamSubmissionRequest(
                        examRosterId = submission.examRosterId,
                        answers = answers
                    )

                    val response = apiService.submitExamResult(token, submissionRequest)
                    // Unlike `submitExamResult`, a successful status alone counts as synced here;
                    // the body is not checked.
                    if (response.isSuccessful) {
                        pendingExamSubmissionDao.deleteSubmissionById(submission.id)
                        syncedCount++
                    } else {
                        // The row stays stored with status "failed". Whether it is retried depends
                        // on what `getPendingSubmissions` selects.
                        pendingExamSubmissionDao.updateSubmission(
                            submission.copy(status = "failed")
                        )
                    }
                } catch (e: Exception) {
                    pendingExamSubmissionDao.updateSubmission(
                        submission.copy(status = "failed")
                    )
                }
            }

            // For example, three pending rows with two accepted and one rejected give
            // `success(2)`.
            Result.success(syncedCount)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Counts by loading the full pending list. There is no try here, so DAO exceptions reach the
     * caller.
     */
    suspend fun getPendingSubmissionsCount(): Int = withContext(Dispatchers.IO) {
        val pendingSubmissions = pendingExamSubmissionDao.getPendingSubmissions()
        pendingSubmissions.size
    }

    /**
     * The cached exams of a grade and a language; a null one matches any value.
     */
    private fun List<ExamEntity>.matching(grade: String?, language: String?) =
        filter { (grade == null || it.grade == grade) && (language == null || it.language == language) }
}
