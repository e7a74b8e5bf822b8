/*
 * Carries the GAP number and password sent to the server as JSON to sign in.
 */
package com.valvirex.homeschool.student.data.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("gapNumber") val gapNumber: String,
    @SerializedName("password") val password: String
)
