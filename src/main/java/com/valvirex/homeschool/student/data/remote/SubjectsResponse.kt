package com.valvirex.homeschool.student.data.remote

import com.valvirex.homeschool.student.data.model.Subject

/**
 * Holds the subjects matching one grade and language query.
 */
data class SubjectsResponse(
    val subjects: List<Subject>
)
