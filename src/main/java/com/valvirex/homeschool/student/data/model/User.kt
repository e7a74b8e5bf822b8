package com.valvirex.homeschool.student.data.model

import com.google.gson.annotations.SerializedName

/**
 * lastLogin is null until the account has signed in once before.
 */
data class User(
    @SerializedName("_id") val id: String,
    @SerializedName("email") val email: String,
    @SerializedName("name") val name: String? = null,
    @SerializedName("lastLogin") val lastLogin: String? = null,
    @SerializedName("isSpecialNeeds") val isSpecialNeeds: Boolean? = null
)
