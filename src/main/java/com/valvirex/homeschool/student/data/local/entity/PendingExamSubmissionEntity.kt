package com.valvirex.homeschool.student.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One queued submission per row; status starts as "pending".
 */
@Entity(tableName = "pending_exam_submissions")
data class PendingExamSubmissionEntity(
    @PrimaryKey
    val id: String,
    val examRosterId: String,
    val studentId: String,
    val answers: String,
    val submittedAt: Long,
    val status: String = "pending"
)
