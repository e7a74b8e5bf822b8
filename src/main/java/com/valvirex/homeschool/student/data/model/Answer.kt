package com.valvirex.homeschool.student.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One answer stored in an ExamResult.
 */
data class Answer(
    @SerializedName("questionId") val questionId: String,
    @SerializedName("selectedAnswer") val selectedAnswer: String
) : Serializable
