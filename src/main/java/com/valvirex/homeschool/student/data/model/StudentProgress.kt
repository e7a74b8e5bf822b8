/*
 * One student's state inside an ExamRoster's progress list.
 */
package com.valvirex.homeschool.student.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Gson can call the no-argument constructor, and a missing
 * status stays not_started.
 */
data class StudentProgress(
    @SerializedName("studentId") val studentId: String? = null,
    @SerializedName("status") val status: String? = "not_started",
    @SerializedName("startedAt") val startedAt: String? = null,
    @SerializedName("completedAt") val completedAt: String? = null
) : Serializable
