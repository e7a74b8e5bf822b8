/*
 * Holds one chosen answer for one question within an exam submission.
 */
package com.valvirex.homeschool.student.data.remote

data class AnswerSubmission(
    val questionId: String,
    val selectedAnswer: String
)
