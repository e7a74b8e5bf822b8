package com.valvirex.homeschool.student.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * subjectGroupId holds the group object, as the server sends it. Every field has a default, so
 * Gson builds it through the no-argument constructor and a missing field keeps its default.
 */
data class Subject(
    @SerializedName("_id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("nameTa") val nameTa: String? = null,
    @SerializedName("code") val code: String = "",
    @SerializedName("grade") val grade: String? = null,
    @SerializedName("gradeLevel") val gradeLevel: String? = null,
    @SerializedName("language") val language: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("pdfUrl") val pdfUrl: String? = null,
    @SerializedName("pdfFileName") val pdfFileName: String? = null,
    @SerializedName("pdfSize") val pdfSize: Long? = null,
    @SerializedName("capsAligned") val capsAligned: Boolean = false,
    @SerializedName("isResource") val isResource: Boolean = false,
    @SerializedName("topics") val topics: List<String> = emptyList(),
    @SerializedName("subjectGroupId") val subjectGroupId: SubjectGroup? = null,
    @SerializedName("createdAt") val createdAt: String? = null
) : Serializable
