package com.valvirex.homeschool.student.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Local entity for subjects (caching)
 */
@Entity(tableName = "subjects")
data class SubjectEntity(
    @PrimaryKey
    val id: String,

    val name: String,

    val code: String,

    val grade: String,

    val language: String,

    val description: String?,

    val pdfUrl: String?,

    val pdfFileName: String?,

    val pdfSize: Long?,

    val capsAligned: Boolean,

    val isResource: Boolean,

    val topics: String, // JSON form of the topics list

    val subjectGroupId: String?,

    val subjectGroupName: String?,

    val createdAt: String?,

    val synced: Boolean = false,

    val lastSyncedAt: Long = System.currentTimeMillis()
)
