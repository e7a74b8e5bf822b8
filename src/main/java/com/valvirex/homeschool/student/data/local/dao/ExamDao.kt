/*
 * Room DAO for the exams table, with suspend reads by id, subject, or grade and language, REPLACE
 * inserts for caching server data, and helpers that clear the table or list unsynced rows.
 */
package com.valvirex.homeschool.student.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.valvirex.homeschool.student.data.local.entity.ExamEntity

@Dao
interface ExamDao {

    /**
     * createdAt is a nullable string, so rows sort by text. SQLite places null createdAt values
     * last in DESC order.
     */
    @Query("SELECT * FROM exams ORDER BY createdAt DESC")
    suspend fun getAllExams(): List<ExamEntity>

    @Query("SELECT * FROM exams WHERE id = :id")
    suspend fun getExamById(id: String): ExamEntity?

    @Query("SELECT * FROM exams WHERE subjectId = :subjectId ORDER BY createdAt DESC")
    suspend fun getExamsBySubjectId(subjectId: String): List<ExamEntity>

    @Query("SELECT * FROM exams WHERE grade = :grade AND language = :language")
    suspend fun getExamsByGradeAndLanguage(grade: String, language: String): List<ExamEntity>

    /**
     * REPLACE deletes and reinserts a row with the same id, so a refreshed exam overwrites the
     * cached one, including its synced flag.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertExam(exam: ExamEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertExams(exams: List<ExamEntity>)

    @Update
    suspend fun updateExam(exam: ExamEntity)

    @Delete
    suspend fun deleteExam(exam: ExamEntity)

    @Query("DELETE FROM exams")
    suspend fun deleteAllExams()

    /**
     * synced is stored as an integer, so 0 matches rows whose synced flag is false.
     */
    @Query("SELECT * FROM exams WHERE synced = 0")
    suspend fun getUnsyncedExams(): List<ExamEntity>
}
