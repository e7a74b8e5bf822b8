/*
 * Declares the student app's server calls as a Retrofit interface, which Retrofit implements at
 * runtime. Each method is a suspend call that returns a Response wrapper, so an error status comes
 * back as an unsuccessful Response for the caller to check rather than being thrown. Except for
 * login and the version check, every call takes the caller's Authorization header value and sends
 * it unchanged. The version check names a full address, which Retrofit uses in place of the
 * configured base URL. The exam calls run from filtered exam and roster lists to their questions,
 * and end with a submission that returns a result.
 */
package com.valvirex.homeschool.student.data.remote

import com.valvirex.homeschool.student.data.model.AuthResponse
import com.valvirex.homeschool.student.data.model.LoginRequest
import com.valvirex.homeschool.student.data.model.User

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    // ===== Auth =====

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    /**
     * Returns the user for the given token; on an error status the Response is unsuccessful and
     * its body is null.
     */
    @GET("auth/me")
    suspend fun getCurrentUser(
        @Header("Authorization") token: String
    ): Response<User>

    // ===== Students =====

    @GET("students/me")
    suspend fun getStudentInfo(
        @Header("Authorization") token: String
    ): Response<StudentInfoResponse>

    /**
     * The map is sent as the request body, one boolean per key; the reply has no body, so success
     * shows only in the status.
     */
    @PUT("students/me")
    suspend fun updateStudentInfo(
        @Header("Authorization") token: String,
        @Body data: Map<String, Boolean>
    ): Response<Unit>

    @GET("students/me/payment-status")
    suspend fun getPaymentStatus(
        @Header("Authorization") token: String
    ): Response<PaymentStatusResponse>

    // ===== Subjects & Groups =====

    @GET("subject-groups")
    suspend fun getSubjectGroups(
        @Header("Authorization") token: String,
        @Query("grade") grade: String?,
        @Query("language") language: String?
    ): Response<SubjectGroupsResponse>

    /**
     * Takes the same grade and language filters as subject-groups; Retrofit leaves a null one out.
     */
    @GET("subjects")
    suspend fun getSubjects(
        @Header("Authorization") token: String,
        @Query("grade") grade: String?,
        @Query("language") language: String?
    ): Response<SubjectsResponse>

    // ===== Exams =====

    @GET("exams")
    suspend fun getExams(
        @Header("Authorization") token: String,
        @Query("subjectId") subjectId: String?,
        @Query("grade") grade: String?,
        @Query("language") language: String?
    ): Response<ExamsResponse>

    @GET("exams/{id}")
    suspend fun getExamById(
        @Header("Authorization") token: String,
        @Path("id") examId: String
    ): Response<ExamResponse>

    /**
     * Fetches questions by exam id; getExamRosterQuestions returns the same response type keyed by
     * roster id instead.
     */
    @GET("exams/{id}/questions")
    suspend fun getExamQuestions(
        @Header("Authorization") token: String,
        @Path("id") examId: String
    ): Response<ExamQuestionsResponse>

    // ===== Exam Rosters =====

    @GET("exam-rosters")
    suspend fun getExamRosters(
        @Header("Authorization") token: String,
        @Query("grade") grade: String?,
        @Query("language") language: String?
    ): Response<ExamRostersResponse>

    @GET("exam-rosters/{id}")
    suspend fun getExamRosterById(
        @Header("Authorization") token: String,
        @Path("id") rosterId: String
    ): Response<ExamRosterResponse>

    // ===== Exam Results =====

    @POST("exam-results/submit")
    suspend fun submitExamResult(
        @Header("Authorization") token: String,
        @Body request: ExamSubmissionRequest
    ): Response<ExamResultResponse>

    /**
     * Unlike the students/me calls, results are selected by a student id sent as a required query
     * parameter.
     */
    @GET("exam-results")
    suspend fun getExamResults(
        @Header("Authorization") token: String,
        @Query("studentId") studentId: String
    ): Response<ExamResultsResponse>

    @GET("student/progress")
    suspend fun getStudentProgress(
        @Header("Authorization") token: String
    ): Response<StudentProgressResponse>

    // ===== App Version =====

    @GET("https://app.school-portal.example/android-app/version.json")
    suspend fun checkAppVersion(): Response<AppVersionResponse>

    /**
     * Uses the same response type as getExamQuestions, so callers can handle roster and exam
     * questions alike.
     */
    @GET("exam-roster-questions/{id}")
    suspend fun getExamRosterQuestions(
        @Header("Authorization") token: String,
        @Path("id") rosterId: String
    ): Response<ExamQuestionsResponse>
}
