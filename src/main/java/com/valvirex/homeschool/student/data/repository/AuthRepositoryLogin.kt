/*
 * Logs in with a gap number and password, takes the token from the response body or else from a
 * token cookie, stores the auth data, then fetches student info. Any exception thrown on the way
 * becomes a failed Result.
 */
package com.valvirex.homeschool.student.data.repository

import com.valvirex.homeschool.student.data.model.AuthResponse
import com.valvirex.homeschool.student.data.model.LoginRequest

internal suspend fun AuthRepository.performLogin(gapNumber: String, password: String): Result<AuthResponse> {
    return try {
        val response = apiService.login(LoginRequest(gapNumber, password))
        // A failed status or an empty body gives a failure carrying the raw error body text, or
        // "Login failed" when there is none.
        if (!response.isSuccessful || response.body() == null) {
            return Result.failure(Exception(response.errorBody()?.string() ?: "Login failed"))
        }
        var authResponse = response.body()!!
        if (authResponse.token == null) {
            // Fall back to the token carried in the Set-Cookie header
            val setCookie = response.headers().values("Set-Cookie")
                .firstOrNull { it.startsWith("token=") }

            // Example: the header token="abc"; Path=/ gives abc. The code keeps the text after
            // token=, cuts it at the first semicolon and trims the surrounding quotes.
            val tokenValue = setCookie
                ?.substringAfter("token=")
                ?.substringBefore(";")
                ?.trim('"')

            if (tokenValue != null) {
                authResponse = authResponse.copy(token = tokenValue)
            } else {
                return Result.failure(Exception("Authentication token not found in response."))
            }
        }
        // The save runs before the student-info fetch, so if that fetch throws, the catch returns
        // failure after the auth data has already been saved.
        saveAuthData(authResponse)
        authResponse.token?.let { fetchAndSaveStudentInfo(it) }
        Result.success(authResponse)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
