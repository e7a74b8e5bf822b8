package com.valvirex.homeschool.student.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A question belongs to an exam (examId) or to an exam roster (examRosterId).
 */
data class ExamQuestion(
    @SerializedName("_id") val id: String = "",
    @SerializedName("examId") val examId: String? = null,
    @SerializedName("examRosterId") val examRosterId: String? = null,
    @SerializedName("question") val question: String = "",
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("imageUrls") val imageUrls: List<String>? = null,
    @SerializedName("options") val options: List<String> = emptyList(),
    @SerializedName("correctAnswer") val correctAnswer: String = "",
    @SerializedName("explanation") val explanation: String? = null,
    @SerializedName("points") val points: Int = 0,
    @SerializedName("order") val order: Int = 0
) : Serializable
