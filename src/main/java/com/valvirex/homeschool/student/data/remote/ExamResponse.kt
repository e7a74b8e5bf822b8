/*
 * Wraps the single exam returned when an exam is fetched by id.
 */
package com.valvirex.homeschool.student.data.remote

import com.valvirex.homeschool.student.data.model.Exam

data class ExamResponse(
    val exam: Exam
)
