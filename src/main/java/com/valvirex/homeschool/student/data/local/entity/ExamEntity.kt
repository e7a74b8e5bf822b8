package com.valvirex.homeschool.student.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * ExamEntity - Included logic to track sync status
 */
@Entity(tableName = "exams")
data class ExamEntity(
    @PrimaryKey
    val id: String,
    val subjectId: String,
    val subjectName: String,
    val title: String,
    val description: String?,
    val grade: String,
    val language: String,
    val duration: Int,
    val passingScore: Int,
    val instructions: String?,
    val isActive: Boolean,
    val createdAt: String?,

    val synced: Boolean = false,

    val lastSyncedAt: Long = System.currentTimeMillis()
)
