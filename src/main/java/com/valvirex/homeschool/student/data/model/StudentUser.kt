package com.valvirex.homeschool.student.data.model

import com.google.gson.annotations.SerializedName

/**
 * The user object nested in a Student under the key userId.
 */
data class StudentUser(
    @SerializedName("name") val name: String,
    @SerializedName("lastLogin") val lastLogin: String? = null
)
