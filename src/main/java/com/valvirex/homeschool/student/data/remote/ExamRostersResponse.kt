/*
 * Wraps the exam roster list returned for optional grade and language filters.
 */
package com.valvirex.homeschool.student.data.remote

import com.valvirex.homeschool.student.data.model.ExamRoster

data class ExamRostersResponse(
    val examRosters: List<ExamRoster>
)
