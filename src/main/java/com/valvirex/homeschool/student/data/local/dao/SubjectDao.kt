/*
 * Room DAO over the subjects table, giving an alphabetical list, lookups by id or by grade and
 * language, REPLACE inserts and a whole-table clear.
 */
package com.valvirex.homeschool.student.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.valvirex.homeschool.student.data.local.entity.SubjectEntity

/**
 * SubjectDao - Data Access Object for Subjects
 *
 * Handles all database operations for subjects.
 */
@Dao
interface SubjectDao {

    /**
     * ORDER BY name uses SQLite's default binary collation, so names starting with an uppercase
     * letter sort before lowercase ones.
     */
    @Query("SELECT * FROM subjects ORDER BY name ASC")
    suspend fun getAllSubjects(): List<SubjectEntity>

    @Query("SELECT * FROM subjects WHERE id = :id")
    suspend fun getSubjectById(id: String): SubjectEntity?

    @Query("SELECT * FROM subjects WHERE grade = :grade AND language = :language")
    suspend fun getSubjectsByGradeAndLanguage(grade: String, language: String): List<SubjectEntity>

    /**
     * synced is stored as 0 or 1, and this returns rows whose synced flag is false.
     */
    @Query("SELECT * FROM subjects WHERE synced = 0")
    suspend fun getUnsyncedSubjects(): List<SubjectEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSubject(subject: SubjectEntity)

    /**
     * With REPLACE, a list that repeats an existing id overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSubjects(subjects: List<SubjectEntity>)

    @Update
    suspend fun updateSubject(subject: SubjectEntity)

    /**
     * Delete a specific subject entity
     */
    @Delete
    suspend fun deleteSubject(subject: SubjectEntity)

    @Query("DELETE FROM subjects")
    suspend fun deleteAllSubjects()
}
