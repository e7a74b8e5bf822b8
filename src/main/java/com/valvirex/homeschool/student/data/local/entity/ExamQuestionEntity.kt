/*
 * Defines the Room row for one exam question, stored in the exam_questions table and linked to its
 * exam through examId.
 */
package com.valvirex.homeschool.student.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting an exam also deletes its questions; a row whose examId is null is bound to no exam by
 * this key.
 */
@Entity(
    tableName = "exam_questions",
    foreignKeys = [
        ForeignKey(
            entity = ExamEntity::class,
            parentColumns = ["id"],
            childColumns = ["examId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["examId"])]
)
/**
 * options holds the questions' choices as a JSON string array; synced defaults to false.
 */
data class ExamQuestionEntity(
    @PrimaryKey
    val id: String,
    val examId: String?,
    val examRosterId: String?,
    val question: String,
    val imageUrl: String?,
    val options: String,
    val correctAnswer: String,
    val explanation: String?,
    val points: Int,
    val order: Int,
    val synced: Boolean = false,
    val lastSyncedAt: Long = System.currentTimeMillis()
)
