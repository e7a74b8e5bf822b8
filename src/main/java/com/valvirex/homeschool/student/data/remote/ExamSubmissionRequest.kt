/*
 * Request body that pairs an exam roster id with the student's answers for submission.
 */
package com.valvirex.homeschool.student.data.remote

data class ExamSubmissionRequest(
    val examRosterId: String,
    val answers: List<AnswerSubmission>
)
