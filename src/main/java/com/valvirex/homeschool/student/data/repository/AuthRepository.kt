/*
 * Keeps a student's sign-in session and profile on the device by combining ApiService calls with a
 * Preferences DataStore reached through context.dataStore. Network methods send a Bearer token and
 * wrap outcomes in Result, so unsuccessful responses and thrown exceptions both become failures
 * instead of propagating. A successful student lookup writes the profile fields, applies
 * StudentInfoUpdate and stamps the last-login time, each in its own edit. The getters each read
 * one snapshot by taking the first value of a flow wrapper over the DataStore data, and logout
 * hands the preferences to clearAuthPreferences.
 */
package com.valvirex.homeschool.student.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.valvirex.homeschool.student.data.model.AuthResponse
import com.valvirex.homeschool.student.data.model.Student
import com.valvirex.homeschool.student.data.remote.ApiService
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class AuthRepository(internal val apiService: ApiService, private val context: Context) {

    suspend fun login(
        gapNumber: String,
        password: String,
    ): Result<AuthResponse> = withContext(Dispatchers.IO) {
        // performLogin runs on Dispatchers.IO, so callers may call login from the main thread, and
        // its Result is returned unchanged.
        performLogin(gapNumber, password)
    }

    /**
     * Writes the token and user through writeAuthData.
     */
    internal suspend fun saveAuthData(authResponse: AuthResponse) {
        context.dataStore.edit { writeAuthData(it, authResponse) }
    }

    /**
     * IS_SPECIAL_NEEDS_KEY is the only boolean key, and SELECTED_SUBJECTS_KEY holds a whole list
     * flattened into one string.
     */
    internal object PreferencesKeys {
        val TOKEN_KEY = stringPreferencesKey("auth_token")
        val USER_ID_KEY = stringPreferencesKey("user_id")
        val USER_EMAIL_KEY = stringPreferencesKey("user_email")
        val USER_NAME_KEY = stringPreferencesKey("user_name")
        // Student info keys
        val STUDENT_ID_KEY = stringPreferencesKey("student_id")
        val STUDENT_GRADE_KEY = stringPreferencesKey("student_grade")
        val STUDENT_LANGUAGE_KEY = stringPreferencesKey("student_language")
        val SELECTED_SUBJECTS_KEY = stringPreferencesKey("selected_subjects") // Store as comma-separated
        val IS_SPECIAL_NEEDS_KEY = booleanPreferencesKey("is_special_needs")
        val LAST_LOGIN_KEY = stringPreferencesKey("last_login")
    }

    suspend fun getStudentInfo(token: String): Result<Student> {
        return try {
            val response = apiService.getStudentInfo("Bearer $token")
            if (response.isSuccessful && response.body() != null) {
                val student = response.body()!!.student
                // A null subject list is saved as an empty list, so it is stored as an empty
                // string and later read back as no subjects.
                saveStudentInfo(
                    studentId = student.id,
                    grade = student.grade,
                    language = student.language,
                    selectedSubjects = student.selectedSubjects ?: emptyList(),
                    isSpecialNeeds = student.isSpecialNeeds
                )
                // This runs as its own DataStore transaction after saveStudentInfo, so if it
                // throws, the profile fields already written stay and the method returns a
                // failure.
                context.dataStore.edit(StudentInfoUpdate(student))

                // Store current timestamp as last login
                context.dataStore.edit { preferences ->
                    preferences[PreferencesKeys.LAST_LOGIN_KEY] = Instant.now().toString()
                }

                // Success is returned only after all three edits finish; the last-login value
                // comes from Instant.toString, an ISO-8601 UTC string.
                Result.success(student)
            } else {
                // For example, a 500 response with no error body yields the message "Server
                // returned 500: Unknown server error".
                val errorBody = response.errorBody()?.string() ?: "Unknown server error"
                Result.failure(Exception("Server returned ${response.code()}: $errorBody"))
            }
        } catch (e: Exception) {
            // This catches network errors and DataStore write errors alike, so callers only ever
            // see them as a failed Result.
            Result.failure(e)
        }
    }

    suspend fun getPaymentStatus(token: String): Result<Boolean> {
        return try {
            val response = apiService.getPaymentStatus("Bearer $token")
            if (response.isSuccessful && response.body() != null) {
                // The inArrears field is returned as it is, so a false value is still a successful
                // Result and not a failure.
                Result.success(response.body()!!.inArrears)
            } else {
                Result.failure(Exception("Failed to check payment status"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The Result of getStudentInfo is discarded, so callers cannot tell whether the fetch or the
     * save succeeded.
     */
    internal suspend fun fetchAndSaveStudentInfo(token: String) {
        // Use getStudentInfo to leverage both API call and data saving
        getStudentInfo(token)
    }

    suspend fun saveStudentInfo(
        studentId: String,
        grade: String,
        language: String,
        selectedSubjects: List<String> = emptyList(),
        isSpecialNeeds: Boolean? = null
    ) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.STUDENT_ID_KEY] = studentId
            preferences[PreferencesKeys.STUDENT_GRADE_KEY] = grade
            preferences[PreferencesKeys.STUDENT_LANGUAGE_KEY] = language
            // For example, listOf("Math", "Art") is stored as "Math,Art", and an empty list is
            // stored as an empty string.
            preferences[PreferencesKeys.SELECTED_SUBJECTS_KEY] = selectedSubjects.joinToString(",")
            // A null value leaves any previously stored flag unchanged, so a refresh whose
            // student carries no flag keeps the earlier value.
            isSpecialNeeds?.let {
                preferences[PreferencesKeys.IS_SPECIAL_NEEDS_KEY] = it
            }
        }
    }

    suspend fun getToken(): String? {
        // This getter, like the ones below it, reads one current snapshot through first() and does
        // not keep observing changes.
        return TokenFlow(context.dataStore.data).first()
    }

    suspend fun getUserId(): String? {
        return UserIdFlow(context.dataStore.data).first()
    }

    suspend fun getUserName(): String? {
        return UserNameFlow(context.dataStore.data).first()
    }

    suspend fun getStudentId(): String? {
        return StudentIdFlow(context.dataStore.data).first()
    }

    suspend fun getStudentGrade(): String? {
        return StudentGradeFlow(context.dataStore.data).first()
    }

    suspend fun getStudentLanguage(): String? {
        return StudentLanguageFlow(context.dataStore.data).first()
    }

    suspend fun getSelectedSubjects(): List<String> {
        val subjectsString = SelectedSubjectsFlow(context.dataStore.data).first()
        // The empty check maps a stored empty string back to an empty list, because splitting ""
        // would give one blank entry.
        return if (!subjectsString.isNullOrEmpty()) subjectsString.split(",") else emptyList()
    }

    /**
     * This checks only that a token is stored; nothing here validates the token or expires it.
     */
    suspend fun isLoggedIn(): Boolean = getToken() != null

    suspend fun updateSpecialNeeds(isSpecialNeeds: Boolean): Result<Unit> {
        return try {
            // A missing token returns a failure before any request is sent.
            val token = getToken() ?: return Result.failure(Exception("Not logged in"))
            val response = apiService.updateStudentInfo("Bearer $token", mapOf("isSpecialNeeds" to isSpecialNeeds))

            if (response.isSuccessful) {
                // The local flag is written only after the server accepts the change, so a
                // rejected or failed request leaves the stored value as it was.
                context.dataStore.edit { preferences ->
                    preferences[PreferencesKeys.IS_SPECIAL_NEEDS_KEY] = isSpecialNeeds
                }
                Result.success(Unit)
            } else {
                Result.failure(Exception("Failed to update status"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun isSpecialNeeds(): Boolean {
        return SpecialNeedsFlow(context.dataStore.data).first()
    }

    suspend fun getLastLogin(): String? {
        return LastLoginFlow(context.dataStore.data).first()
    }

    suspend fun logout() {
        // The cleanup runs inside a single DataStore edit, so it is applied as one atomic update.
        context.dataStore.edit { clearAuthPreferences(it) }
    }
}
