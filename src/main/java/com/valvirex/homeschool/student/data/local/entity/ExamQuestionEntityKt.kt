@file:JvmName("ExamQuestionEntityKt")

package com.valvirex.homeschool.student.data.local.entity

import com.valvirex.homeschool.student.data.model.ExamQuestion

/**
 * Options never survive a read-back: every question loaded from this table has an empty options
 * list.
 */
fun ExamQuestionEntity.toModel(): ExamQuestion {
    return ExamQuestion(
        id = id,
        examId = examId,
        examRosterId = examRosterId,
        question = question,
        imageUrl = imageUrl,
        options = emptyList(), // Stored options are not parsed back
        correctAnswer = correctAnswer,
        explanation = explanation,
        points = points,
        order = order
    )
}

/**
 * Always marks the row synced and stamps lastSyncedAt with the conversion time, overriding the
 * entity defaults.
 */
fun ExamQuestion.toEntity(): ExamQuestionEntity {
    return ExamQuestionEntity(
        id = id,
        examId = examId,
        examRosterId = examRosterId,
        question = question,
        imageUrl = imageUrl,
        options = options.toString(), // Simplified serialization
        correctAnswer = correctAnswer,
        explanation = explanation,
        points = points,
        order = order,
        synced = true,
        lastSyncedAt = System.currentTimeMillis()
    )
}
