package com.valvirex.homeschool.student.data.model

import com.google.gson.annotations.SerializedName

/**
 * The token may come in the body or only in a Set-Cookie header, so it is nullable here.
 */
data class AuthResponse(
    @SerializedName("token") val token: String? = null,
    @SerializedName("user") val user: User
)
