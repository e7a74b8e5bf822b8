/*
 * Converts between the cached ExamEntity row and the Exam model, flattening the nested Subject
 * into the subjectId and subjectName columns and building it back on read.
 */
@file:JvmName("ExamEntityKt")

package com.valvirex.homeschool.student.data.local.entity

import com.valvirex.homeschool.student.data.model.Exam
import com.valvirex.homeschool.student.data.model.Subject

// ==================== CONVERSIONS ====================

fun ExamEntity.toModel(): Exam {
    // Rebuilds a Subject from the stored id and name, using the exam's grade and language as its
    // gradeLevel and language. The synced and lastSyncedAt columns are not carried into the model.
    return Exam(
        id = id,
        subjectId = Subject(id = subjectId, name = subjectName, nameTa = "", gradeLevel = grade, language = language),
        title = title,
        description = description,
        grade = grade,
        language = language,
        duration = duration,
        passingScore = passingScore,
        instructions = instructions,
        isActive = isActive,
        createdAt = createdAt
    )
}

/**
 * Marks the row synced at the current time. A null grade or language becomes "N/A", so a later
 * toModel returns "N/A" rather than null.
 */
fun Exam.toEntity(): ExamEntity {
    return ExamEntity(
        id = id,
        subjectId = subjectId.id,
        subjectName = subjectId.name,
        title = title,
        description = description,
        grade = grade ?: "N/A",
        language = language ?: "N/A",
        duration = duration,
        passingScore = passingScore,
        instructions = instructions,
        isActive = isActive,
        createdAt = createdAt,
        synced = true,
        lastSyncedAt = System.currentTimeMillis()
    )
}
