package com.valvirex.homeschool.student.data.remote

import com.valvirex.homeschool.student.data.model.StudentProgress

/**
 * The token's student's progress, one entry per exam roster.
 */
data class StudentProgressResponse(
    val progress: List<StudentProgress>
)
