/*
 * Describes a scheduled exam that Gson builds from JSON, with the subject nested as a full Subject
 * object under the subjectId key and a list of per-student progress entries.
 */
package com.valvirex.homeschool.student.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Java serialization of a roster also writes its Subject and StudentProgress entries, so Subject
 * must be Serializable too or writing fails.
 */
data class ExamRoster(
    @SerializedName("_id") val id: String,
    @SerializedName("subjectId") val subject: Subject,
    @SerializedName("title") val title: String,
    @SerializedName("startDate") val startDate: String,
    @SerializedName("duration") val duration: Int = 60,
    @SerializedName("grade") val grade: String? = null,
    @SerializedName("language") val language: String? = null,
    @SerializedName("instructions") val instructions: String? = null,
    @SerializedName("isActive") val isActive: Boolean = true,
    @SerializedName("studentProgress") val studentProgress: List<StudentProgress> = emptyList(),
    @SerializedName("createdAt") val createdAt: String? = null
) : Serializable
