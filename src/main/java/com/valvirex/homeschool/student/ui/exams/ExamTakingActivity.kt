/*
 * Runs a timed multiple-choice exam. It loads the questions for the exam id passed in the intent,
 * shows them one at a time, records the option chosen for each question, and submits those choices
 * when the student confirms or the countdown ends. onCreate reads the repositories and intent
 * extras, then builds the views. Next, loadExamQuestions fetches the questions; only when some
 * come back does it show the first one and start the timer. Choices are kept in selectedOptions,
 * keyed by question id. submitExam turns them into the answers list and sends it with the roster
 * id recorded during loading. The timer is cancelled on submit, on confirmed exit and in
 * onDestroy.
 */
package com.valvirex.homeschool.student.ui.exams

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest

import com.valvirex.homeschool.student.HomeschoolApplication
import com.valvirex.homeschool.student.R
import com.valvirex.homeschool.student.data.model.ExamQuestion
import com.valvirex.homeschool.student.data.model.ExamResult
import com.valvirex.homeschool.student.data.remote.AnswerSubmission
import com.valvirex.homeschool.student.data.repository.AuthRepository
import com.valvirex.homeschool.student.data.repository.ExamRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExamTakingActivity : AppCompatActivity() {

    private lateinit var examRepository: ExamRepository
    private lateinit var authRepository: AuthRepository

    private var examId: String? = null
    private var examTitle: String? = null
    /**
     * Minutes, because startTimer multiplies this by 60 and 1000. The default of 60 applies when
     * the intent has no "exam_duration" extra.
     */
    private var examDuration: Int = 60
    private var questions = listOf<ExamQuestion>()
    private var currentQuestionIndex = 0
    /**
     * Rebuilt from selectedOptions on every submitExam call and cleared first, so a repeated
     * submit does not send duplicate entries.
     */
    private val answers = mutableListOf<AnswerSubmission>()
    /**
     * Question id to chosen option text. Choosing again for the same question overwrites the
     * earlier choice.
     */
    private val selectedOptions = mutableMapOf<String, String>()
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set only when the token, student id and exam id are all present. While it is null,
     * submitExam sends nothing.
     */
    private var examRosterId: String? = null

    private lateinit var timerTextView: TextView
    private lateinit var questionCounterTextView: TextView
    private lateinit var questionTextView: TextView
    private lateinit var questionImageView: ImageView
    private lateinit var optionsRadioGroup: RadioGroup
    private lateinit var imageContainer: LinearLayout
    private lateinit var submitButton: Button
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_taking)

        // Initialize Repositories
        val app = application as HomeschoolApplication
        examRepository = app.examRepository
        authRepository = app.authRepository

        // Get intent data
        examId = intent.getStringExtra("exam_id")
        examTitle = intent.getStringExtra("exam_title")
        examDuration = intent.getIntExtra("exam_duration", 60)

        // initViews must run before loadExamQuestions, because showLoading and displayQuestion
        // touch the lateinit views. examTitle is read above, before initViews, because the toolbar
        // title uses it.
        initViews()
        setupListeners()
        loadExamQuestions()
    }

    private fun initViews() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = examTitle ?: "Exam"

        timerTextView = findViewById(R.id.timerTextView)
        questionCounterTextView = findViewById(R.id.questionCounterTextView)
        questionTextView = findViewById(R.id.questionTextView)
        questionImageView = findViewById(R.id.questionImageView)
        optionsRadioGroup = findViewById(R.id.optionsRadioGroup)
        imageContainer = findViewById(R.id.imageContainer)
        submitButton = findViewById(R.id.submitButton)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun setupListeners() {
        submitButton.setOnClickListener {
            showSubmitConfirmation()
        }
    }

    /**
     * If the token, exam id or student id is missing, nothing is fetched. The screen then stays
     * open with no question and no timer, though the spinner is still hidden at the end.
     */
    private fun loadExamQuestions() {
        lifecycleScope.launch {
            showLoading(true)

            val tokenValue = authRepository.getToken()
            // A null token becomes a null header, which skips the request in the check below.
            val token = if (tokenValue != null) "Bearer $tokenValue" else null
            val studentId = authRepository.getStudentId()
            val currentExamId = examId

            if (token != null && currentExamId != null && studentId != null) {
                examRosterId = currentExamId

                val result = examRepository.getExamQuestions(token, currentExamId, true)

                result.onSuccess { examQuestions ->
                    questions = examQuestions
                    // An empty list shows a message and closes the screen, so the timer never
                    // starts.
                    if (questions.isNotEmpty()) {
                        displayQuestion(0)
                        startTimer()
                    } else {
                        Toast.makeText(this@ExamTakingActivity, "No questions available", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }.onFailure { error ->
                    Toast.makeText(this@ExamTakingActivity, error.message, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            // Runs after the success or failure handlers, even when they have already called
            // finish().
            showLoading(false)
        }
    }

    /**
     * An index at or past the end is ignored. Choosing an option on the last question therefore
     * leaves it on screen. For example, with 5 questions, a click on index 4 calls
     * displayQuestion(5), which does nothing.
     */
    private fun displayQuestion(index: Int) {
        if (index < questions.size) {
            currentQuestionIndex = index
            val question = questions[index]

            questionTextView.text = question.question
            questionCounterTextView.text = "Question ${index + 1} of ${questions.size}"

            // Clear previous options
            optionsRadioGroup.removeAllViews()
            imageContainer.removeAllViews()
            imageContainer.visibility = View.GONE

            // Add options
            question.options.forEach { option ->
                val radioButton = RadioButton(this).apply {
                    // The option text is also the answer value that submitExam sends for this
                    // question. Choosing it moves on to the next question, if there is one.
                    text = option
                    textSize = 16f
                    setPadding(16, 16, 16, 16)
                    // This file only ever calls displayQuestion with 0 or index + 1, so the
                    // student moves forward only. A question left behind keeps whatever choice was
                    // recorded for it.
                    setOnClickListener {
                        selectedOptions[question.id] = option
                        displayQuestion(index + 1)
                    }
                }
                optionsRadioGroup.addView(radioButton)
            }

            // Handle images
            // Handle single image (imageUrl)
            question.imageUrl?.let { imageUrl ->
                questionImageView.visibility = View.VISIBLE
                val imageLoader = Coil.imageLoader(questionImageView.context)
                val request = ImageRequest.Builder(questionImageView.context)
                    .data(imageUrl)
                    .target(questionImageView)
                    .build()
                imageLoader.enqueue(request)
            } ?: run {
                questionImageView.visibility = View.GONE
            }

            // Handle multiple images (imageUrls)
            question.imageUrls?.let { imageUrls ->
                if (imageUrls.isNotEmpty()) {
                    imageContainer.visibility = View.VISIBLE
                    imageUrls.forEach { imageUrl ->
                        val imageView = ImageView(this).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                (200 * resources.displayMetrics.density).toInt()
                            ).apply {
                                bottomMargin = (16 * resources.displayMetrics.density).toInt()
                            }
                            scaleType = ImageView.ScaleType.FIT_CENTER
                        }

                        // Add to container first
                        imageContainer.addView(imageView)

                        // Then load image
                        val imageLoader = Coil.imageLoader(imageView.context)
                        val request = ImageRequest.Builder(imageView.context)
                            .data(imageUrl)
                            .target(imageView)
                            .build()
                        imageLoader.enqueue(request)
                    }
                }
            }
        }
    }

    /**
     * The duration comes from examDuration minutes times the multiplier. For example, 60 minutes
     * for a special-needs student gives 60 × 1.5 × 60 × 1000 = 5,400,000 ms, which is 90 minutes.
     * The timer is created and started on the main dispatcher, where its callbacks update the text
     * view.
     */
    private fun startTimer() {
        // Apply special needs extension if needed
        lifecycleScope.launch {
            val isSpecialNeeds = authRepository.isSpecialNeeds()
            val multiplier = if (isSpecialNeeds) 1.5 else 1.0 // 50% more time
            val durationMs = (examDuration * multiplier * 60 * 1000L).toLong()

            withContext(Dispatchers.Main) {
                countDownTimer = object : CountDownTimer(durationMs, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Integer division drops partial seconds. For example, 125,400 ms gives
                        // 125 s, which displays as "02:05".
                        val totalSeconds = millisUntilFinished / 1000
                        val minutes = totalSeconds / 60
                        val seconds = totalSeconds % 60
                        timerTextView.text = String.format("%02d:%02d", minutes, seconds)
                    }

                    // Time running out submits without the confirmation dialog.
                    override fun onFinish() {
                        timerTextView.text = "00:00"
                        autoSubmitExam()
                    }
                }.start()
            }
        }
    }

    private fun showSubmitConfirmation() {
        AlertDialog.Builder(this)
            .setTitle("Submit Exam")
            .setMessage("Are you sure you want to submit your exam?")
            .setPositiveButton("Submit") { _, _ ->
                submitExam()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun autoSubmitExam() {
        Toast.makeText(this, "Time's up! Submitting exam...", Toast.LENGTH_SHORT).show()
        submitExam()
    }

    private fun submitExam() {
        // Cancelling first stops onFinish from starting a second submission after a manual one.
        countDownTimer?.cancel()

        // Collect answers
        answers.clear()
        // Answers follow question order, not the order in which choices were made.
        questions.forEach { question ->
            val selectedOption = selectedOptions[question.id]
            // A question with no option chosen adds no answer.
            if (selectedOption != null) {
                answers.add(
                    AnswerSubmission(
                        question.id,
                        selectedOption
                    )
                )
            }
        }

        lifecycleScope.launch {
            showLoading(true)

            val tokenValue = authRepository.getToken()
            val token = if (tokenValue != null) "Bearer $tokenValue" else null
            val studentId = authRepository.getStudentId()
            val currentRosterId = examRosterId

            // If any value is missing, the spinner is hidden and nothing is sent. The student gets
            // no message and the screen stays open.
            if (token != null && studentId != null && currentRosterId != null) {
                val result = examRepository.submitExamResult(
                    token,
                    currentRosterId,
                    studentId,
                    answers
                )
                // The spinner is hidden before either dialog appears.
                showLoading(false)

                result.onSuccess { examResult ->
                    Toast.makeText(this@ExamTakingActivity, "Exam submitted successfully", Toast.LENGTH_SHORT).show()
                    showCompletionMessage(examResult)
                }.onFailure { error ->
                    Toast.makeText(this@ExamTakingActivity, error.message, Toast.LENGTH_LONG).show()
                    // On failure, the error text is shown and then a dialog whose OK button closes
                    // the screen.
                    showSyncPendingMessage()
                }
            } else {
                showLoading(false)
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so "View Result" is the only way out. It passes the
     * ExamResult to ExamResultActivity as the "result" extra and closes this screen.
     */
    private fun showCompletionMessage(examResult: ExamResult) {
        AlertDialog.Builder(this)
            .setTitle("Exam Completed")
            .setMessage("Thank you! Your exam has been submitted successfully.")
            .setPositiveButton("View Result") { _, _ ->
                startActivity(Intent(this, ExamResultActivity::class.java).putExtra("result", examResult))
                finish()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * This dialog can be dismissed without pressing OK, which leaves the exam screen open.
     */
    private fun showSyncPendingMessage() {
        AlertDialog.Builder(this)
            .setTitle("Exam Saved")
            .setMessage("Your exam has been saved locally and will be synced when network is available.")
            .setPositiveButton("OK") { _, _ ->
                finish()
            }
            .show()
    }

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        // The submit button is disabled for as long as the spinner shows, so the student cannot
        // start another submit while a request runs.
        submitButton.isEnabled = !show
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onFinish from calling submitExam after the activity is gone.
        countDownTimer?.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Only the toolbar's up arrow is intercepted here. Other menu items go to the default
            // handling.
            android.R.id.home -> {
                showBackConfirmation()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showBackConfirmation() {
        AlertDialog.Builder(this)
            .setTitle("Exit Exam")
            .setMessage("Are you sure you want to exit? Your progress will be lost.")
            .setPositiveButton("Exit") { _, _ ->
                countDownTimer?.cancel()
                finish()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
