package com.valvirex.homeschool.student.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * subjectId holds the subject object, as in ExamRoster.
 */
data class Exam(
    @SerializedName("_id") val id: String = "",
    @SerializedName("subjectId") val subjectId: Subject = Subject(),
    @SerializedName("title") val title: String = "",
    @SerializedName("description") val description: String? = null,
    @SerializedName("grade") val grade: String? = null,
    @SerializedName("language") val language: String? = null,
    @SerializedName("duration") val duration: Int = 60,
    @SerializedName("passingScore") val passingScore: Int = 0,
    @SerializedName("instructions") val instructions: String? = null,
    @SerializedName("isActive") val isActive: Boolean = true,
    @SerializedName("createdAt") val createdAt: String? = null
) : Serializable
