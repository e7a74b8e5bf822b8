/*
 * Holds one student's submitted exam attempt, which Gson reads from JSON by each SerializedName
 * key and links to its ExamRoster through examRosterId.
 */
package com.valvirex.homeschool.student.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * percentage is stored exactly as the JSON sends it; nothing here derives it from totalScore and
 * maxScore.
 */
data class ExamResult(
    @SerializedName("_id") val id: String,
    @SerializedName("examRosterId") val examRosterId: String,
    @SerializedName("studentId") val studentId: String,
    @SerializedName("answers") val answers: List<Answer>,
    @SerializedName("totalScore") val totalScore: Int,
    @SerializedName("maxScore") val maxScore: Int,
    @SerializedName("percentage") val percentage: Double,
    @SerializedName("status") val status: String,
    @SerializedName("submittedAt") val submittedAt: String
) : Serializable
