/*
 * A subject group as the server sends it; every field has a default, so a missing JSON field keeps
 * it.
 */
package com.valvirex.homeschool.student.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SubjectGroup(
    @SerializedName("_id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("description") val description: String? = null,
    @SerializedName("language") val language: String? = null
) : Serializable
