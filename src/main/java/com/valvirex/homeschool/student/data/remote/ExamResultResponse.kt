/*
 * Carries the server's message and the result returned when an exam is submitted.
 */
package com.valvirex.homeschool.student.data.remote

import com.valvirex.homeschool.student.data.model.ExamResult

data class ExamResultResponse(
    val message: String,
    val result: ExamResult
)
