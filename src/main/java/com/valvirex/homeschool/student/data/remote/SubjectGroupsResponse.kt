package com.valvirex.homeschool.student.data.remote

import com.valvirex.homeschool.student.data.model.SubjectGroup

/**
 * Holds the subject groups matching one grade and language query.
 */
data class SubjectGroupsResponse(
    val subjectGroups: List<SubjectGroup>
)
