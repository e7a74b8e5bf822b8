/*
 * Wraps the exam list returned for optional subject, grade and language filters.
 */
package com.valvirex.homeschool.student.data.remote

import com.valvirex.homeschool.student.data.model.Exam

data class ExamsResponse(
    val exams: List<Exam>
)
