package com.valvirex.homeschool.student.data.remote

import com.valvirex.homeschool.student.data.model.Student

/**
 * The signed-in student comes back wrapped in an object, not at the root.
 */
data class StudentInfoResponse(
    val student: Student
)
