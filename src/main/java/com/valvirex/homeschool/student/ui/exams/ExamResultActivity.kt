/*
 * Shows the outcome of a submitted exam, taken from an ExamResult passed in the launching intent
 * under the key "result". onCreate reads that extra before looking up the views. displayResult
 * then writes the score, the percentage, a pass or fail badge and the submission time. The back
 * button returns to DashboardActivity rather than to the screen that opened this one.
 */
package com.valvirex.homeschool.student.ui.exams

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.valvirex.homeschool.student.R
import com.valvirex.homeschool.student.data.model.ExamResult
import com.valvirex.homeschool.student.ui.dashboard.DashboardActivity

/**
 * ExamResultActivity - Shows exam results after submission
 */
class ExamResultActivity : AppCompatActivity() {
    
    private lateinit var scoreTextView: TextView
    private lateinit var percentageTextView: TextView
    private lateinit var statusTextView: TextView
    private lateinit var detailsTextView: TextView
    private lateinit var backButton: Button
    
    /**
     * This is null when the extra is missing or is not an ExamResult, because the as? cast yields
     * null. In that case displayResult leaves every view with its layout text.
     */
    private var examResult: ExamResult? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_result)
        
        // Get the result from intent
        examResult = intent.getSerializableExtra("result") as? ExamResult
        
        initViews()
        displayResult()
    }
    
    private fun initViews() {
        scoreTextView = findViewById(R.id.scoreTextView)
        percentageTextView = findViewById(R.id.percentageTextView)
        statusTextView = findViewById(R.id.statusTextView)
        detailsTextView = findViewById(R.id.detailsTextView)
        backButton = findViewById(R.id.backButton)
        
        backButton.setOnClickListener {
            // Navigate back to dashboard
            val intent = Intent(this, DashboardActivity::class.java)
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing DashboardActivity in the task is brought
            // forward and the activities above it are cleared. The finish call that follows also
            // closes this screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }
    }
    
    private fun displayResult() {
        examResult?.let { result ->
            scoreTextView.text = "Score: ${result.totalScore} / ${result.maxScore}"
            percentageTextView.text = "${result.percentage}%"
            
            // Set status
            if (result.status == "passed") {
                statusTextView.text = "PASSED"
                statusTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white))
                statusTextView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_green_dark))
            } else {
                statusTextView.text = "FAILED"
                statusTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white))
                statusTextView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
            }
            
            detailsTextView.text = "Submitted at: ${result.submittedAt}"
        }
    }
}
