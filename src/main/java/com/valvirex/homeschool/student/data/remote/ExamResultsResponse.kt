/*
 * Wraps the list of exam results returned for one student id.
 */
package com.valvirex.homeschool.student.data.remote

import com.valvirex.homeschool.student.data.model.ExamResult

data class ExamResultsResponse(
    val results: List<ExamResult>
)
