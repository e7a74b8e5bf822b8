@file:JvmName("ExamQuestionEntityKt")

package com.valvirex.homeschool.student.data.local.entity

import com.google.gson.Gson
import com.valvirex.homeschool.student.data.model.ExamQuestion

/** One Gson for every row converted here; it keeps no state between calls. */
private val gson = Gson()

/**
 * Options are read back from the JSON array that toEntity stores.
 */
fun ExamQuestionEntity.toModel(): ExamQuestion {
    return ExamQuestion(
        id = id,
        examId = examId,
        examRosterId = examRosterId,
        question = question,
        imageUrl = imageUrl,
        options = gson.fromJson(options, Array<String>::class.java).toList(),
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
        options = gson.toJson(options),
        correctAnswer = correctAnswer,
        explanation = explanation,
        points = points,
        order = order,
        synced = true,
        lastSyncedAt = System.currentTimeMillis()
    )
}
