@file:JvmName("SubjectEntityKt")

package com.valvirex.homeschool.student.data.local.entity

import com.google.gson.Gson
import com.valvirex.homeschool.student.data.model.Subject
import com.valvirex.homeschool.student.data.model.SubjectGroup

/** One Gson for every row converted here; it keeps no state between calls. */
private val gson = Gson()

/**
 * Convert SubjectEntity to Subject model
 */
fun SubjectEntity.toModel(): Subject {
    return Subject(
        id = id,
        name = name,
        code = code,
        grade = grade,
        language = language,
        description = description,
        pdfUrl = pdfUrl,
        pdfFileName = pdfFileName,
        pdfSize = pdfSize,
        capsAligned = capsAligned,
        isResource = isResource,
        topics = gson.fromJson(topics, Array<String>::class.java).toList(),
        subjectGroupId = subjectGroupId?.let {
            // A group is rebuilt only when an id was stored, and it takes the subject's own
            // language.
            SubjectGroup(
                id = it,
                name = subjectGroupName ?: "",
                language = this.language
            )
        },
        createdAt = createdAt
    )
}

/**
 * Convert Subject to SubjectEntity
 */
fun Subject.toEntity(): SubjectEntity {
    // Null grade or language is stored as "N/A", so toModel gives back "N/A", not null. Topics are
    // kept as a JSON array. Every row written here is marked synced at the current
    // time.
    return SubjectEntity(
        id = id,
        name = name,
        code = code,
        grade = grade ?: "N/A",
        language = language ?: "N/A",
        description = description,
        pdfUrl = pdfUrl,
        pdfFileName = pdfFileName,
        pdfSize = pdfSize,
        capsAligned = capsAligned,
        isResource = isResource,
        topics = gson.toJson(topics),
        subjectGroupId = subjectGroupId?.id,
        subjectGroupName = subjectGroupId?.name,
        createdAt = createdAt,
        synced = true,
        lastSyncedAt = System.currentTimeMillis()
    )
}
