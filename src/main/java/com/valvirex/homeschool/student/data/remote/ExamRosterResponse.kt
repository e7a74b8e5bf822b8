/*
 * Wraps the single exam roster returned when it is fetched by id.
 */
package com.valvirex.homeschool.student.data.remote

import com.valvirex.homeschool.student.data.model.ExamRoster

data class ExamRosterResponse(
    val examRoster: ExamRoster
)
