/*
 * Runs one background sync pass for the logged-in student, pulling subjects and exams from the
 * server and then uploading exam submissions stored as pending. The repositories are taken from
 * the application object when the worker is built. doWork reads the login state, token, grade,
 * language and student id from the auth repository before any network call, and it ends with
 * success if the login, token or id is missing. Each sync step reports failure through a Result
 * that is only logged, so one failing step neither stops the next nor fails the work.
 */
package com.valvirex.homeschool.student.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.valvirex.homeschool.student.HomeschoolApplication
import com.valvirex.homeschool.student.data.repository.AuthRepository
import com.valvirex.homeschool.student.data.repository.ExamRepository
import com.valvirex.homeschool.student.data.repository.SubjectRepository
import kotlinx.coroutines.coroutineScope

/**
 * Background worker for syncing data from server
 */
class SyncWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "SyncWorker"
    }

    private val authRepository: AuthRepository
    private val subjectRepository: SubjectRepository
    private val examRepository: ExamRepository

    init {
        // The cast throws if the application context is not a HomeschoolApplication, so the worker
        // depends on running inside that app.
        val app = context.applicationContext as HomeschoolApplication
        authRepository = app.authRepository
        subjectRepository = app.subjectRepository
        examRepository = app.examRepository
    }

    override suspend fun doWork(): Result = coroutineScope {
        try {
            Log.d(TAG, "Starting sync...")

            // Check if user is logged in
            if (!authRepository.isLoggedIn()) {
                Log.d(TAG, "User not logged in, skipping sync")
                // Success rather than failure means a logged-out state ends the work quietly
                // instead of marking it as failed.
                return@coroutineScope Result.success()
            }

            // The repositories take the header form of the token
            val token = authRepository.getToken()?.let { "Bearer $it" }
            // A stored token abc becomes "Bearer abc", while a null token stays null through let
            // and ends the pass here.
            if (token == null) {
                Log.d(TAG, "No token found, skipping sync")
                return@coroutineScope Result.success()
            }

            val grade = authRepository.getStudentGrade()
            val language = authRepository.getStudentLanguage()
            val studentId = authRepository.getStudentId()

            // Only the student id is checked here; grade and language go to the repositories as
            // returned.
            if (studentId == null) {
                Log.d(TAG, "No student ID found, skipping sync")
                return@coroutineScope Result.success()
            }

            // Sync subjects
            Log.d(TAG, "Syncing subjects...")
            val subjectsResult = subjectRepository.syncSubjects(token, grade, language)
            if (subjectsResult.isFailure) {
                Log.e(TAG, "Failed to sync subjects: ${subjectsResult.exceptionOrNull()?.message}")
            } else {
                Log.d(TAG, "Subjects synced successfully")
            }

            // Sync exams
            Log.d(TAG, "Syncing exams...")
            // The exams value itself is discarded; only whether the call failed is logged.
            val examsResult = examRepository.getExams(token, grade = grade, language = language, forceRefresh = true)
            if (examsResult.isFailure) {
                Log.e(TAG, "Failed to sync exams: ${examsResult.exceptionOrNull()?.message}")
            } else {
                Log.d(TAG, "Exams synced successfully")
            }

            // Sync pending exam submissions
            Log.d(TAG, "Syncing pending exam submissions...")
            // Counting first skips the upload call entirely when the count is zero.
            val pendingCount = examRepository.getPendingSubmissionsCount()
            if (pendingCount > 0) {
                val submissionResult = examRepository.syncPendingSubmissions(token)
                if (submissionResult.isSuccess) {
                    val syncedCount = submissionResult.getOrNull()
                    Log.d(TAG, "Synced $syncedCount pending exam submissions")
                } else {
                    Log.e(TAG, "Failed to sync pending submissions: ${submissionResult.exceptionOrNull()?.message}")
                }
            } else {
                Log.d(TAG, "No pending exam submissions to sync")
            }

            Log.d(TAG, "Sync completed successfully")
            // Reached even when any of the three step Results above failed.
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Sync failed: ${e.message}", e)
            // Only exceptions thrown out of the calls above land here, and Result.failure tells
            // WorkManager this run failed without a retry.
            Result.failure()
        }
    }
}
