/*
 * Wraps the question list returned for an exam or an exam roster.
 */
package com.valvirex.homeschool.student.data.remote

import com.valvirex.homeschool.student.data.model.ExamQuestion

data class ExamQuestionsResponse(
    val questions: List<ExamQuestion>
)
