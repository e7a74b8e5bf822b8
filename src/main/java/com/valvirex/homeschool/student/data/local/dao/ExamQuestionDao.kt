/*
 * Room DAO for the exam_questions table, whose rows are read and deleted either by examId or by
 * examRosterId, with both reads ordered by the order column.
 */
package com.valvirex.homeschool.student.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.valvirex.homeschool.student.data.local.entity.ExamQuestionEntity

@Dao
interface ExamQuestionDao {

    /**
     * Rows sharing an order come back in no guaranteed order.
     */
    @Query("SELECT * FROM exam_questions WHERE examId = :examId ORDER BY `order`")
    suspend fun getQuestionsByExamId(examId: String): List<ExamQuestionEntity>

    /**
     * order is backquoted because it is an SQL keyword. As with the examId query, rows that share
     * an order value come back in no fixed order.
     */
    @Query("SELECT * FROM exam_questions WHERE examRosterId = :examRosterId ORDER BY `order`")
    suspend fun getQuestionsByExamRosterId(examRosterId: String): List<ExamQuestionEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM exam_questions WHERE id = :id")
    suspend fun getQuestionById(id: String): ExamQuestionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuestion(question: ExamQuestionEntity)

    /**
     * With REPLACE, a caller can re-save a downloaded question set without a conflict error. Rows
     * missing from the new set stay unless they are first removed with a delete by exam id or
     * roster id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuestions(questions: List<ExamQuestionEntity>)

    @Update
    suspend fun updateQuestion(question: ExamQuestionEntity)

    @Delete
    suspend fun deleteQuestion(question: ExamQuestionEntity)

    @Query("DELETE FROM exam_questions WHERE examId = :examId")
    suspend fun deleteQuestionsByExamId(examId: String)

    @Query("DELETE FROM exam_questions WHERE examRosterId = :examRosterId")
    suspend fun deleteQuestionsByExamRosterId(examRosterId: String)

    @Query("DELETE FROM exam_questions")
    suspend fun deleteAllQuestions()
}
