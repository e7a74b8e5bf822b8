/*
 * Room DAO for a queue of exam submissions stored in pending_exam_submissions, where both list
 * reads return the oldest submittedAt first.
 */
package com.valvirex.homeschool.student.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.valvirex.homeschool.student.data.local.entity.PendingExamSubmissionEntity

@Dao
interface PendingExamSubmissionDao {

    @Query("SELECT * FROM pending_exam_submissions ORDER BY submittedAt ASC")
    suspend fun getAllPendingSubmissions(): List<PendingExamSubmissionEntity>

    /**
     * Filters on the literal status 'pending'. Rows with any other status come back only from
     * getAllPendingSubmissions.
     */
    @Query("SELECT * FROM pending_exam_submissions WHERE status = 'pending' ORDER BY submittedAt ASC")
    suspend fun getPendingSubmissions(): List<PendingExamSubmissionEntity>

    @Query("SELECT * FROM pending_exam_submissions WHERE id = :id")
    suspend fun getSubmissionById(id: String): PendingExamSubmissionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSubmission(submission: PendingExamSubmissionEntity)

    @Update
    suspend fun updateSubmission(submission: PendingExamSubmissionEntity)

    @Delete
    suspend fun deleteSubmission(submission: PendingExamSubmissionEntity)

    /**
     * Deletes by key alone, so a caller can drop a queued row without loading the entity first. An
     * unknown id deletes nothing.
     */
    @Query("DELETE FROM pending_exam_submissions WHERE id = :id")
    suspend fun deleteSubmissionById(id: String)

    @Query("DELETE FROM pending_exam_submissions")
    suspend fun deleteAllSubmissions()
}
