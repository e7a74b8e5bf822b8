/*
 * Declares the Room database that holds the four local tables for subjects, exams, exam questions
 * and pending exam submissions, and hands out one DAO per table.
 */
package com.valvirex.homeschool.student.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.valvirex.homeschool.student.data.local.dao.ExamDao
import com.valvirex.homeschool.student.data.local.dao.ExamQuestionDao
import com.valvirex.homeschool.student.data.local.dao.PendingExamSubmissionDao
import com.valvirex.homeschool.student.data.local.dao.SubjectDao
import com.valvirex.homeschool.student.data.local.entity.ExamEntity
import com.valvirex.homeschool.student.data.local.entity.ExamQuestionEntity
import com.valvirex.homeschool.student.data.local.entity.PendingExamSubmissionEntity
import com.valvirex.homeschool.student.data.local.entity.SubjectEntity

/**
 * Room compares version 8 with the version stored on the device. Because the builder enables
 * destructive fallback, a mismatch with no migration drops and recreates all four tables.
 */
@Database(
    entities = [
        SubjectEntity::class,
        ExamEntity::class,
        ExamQuestionEntity::class,
        PendingExamSubmissionEntity::class
    ],
    version = 8,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun subjectDao(): SubjectDao
    abstract fun examDao(): ExamDao
    abstract fun examQuestionDao(): ExamQuestionDao
    abstract fun pendingExamSubmissionDao(): PendingExamSubmissionDao

    companion object {
        /**
         * File name passed to Room.databaseBuilder; changing it opens a new, empty database.
         */
        const val DATABASE_NAME = "homeschool_student_db"
    }
}
