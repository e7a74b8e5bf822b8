/*
 * Lists the exam rosters for the signed-in student and opens ExamTakingActivity for the one
 * tapped. onCreate takes both repositories from the application object, then looks up views,
 * attaches the ExamsAdapter, wires pull-to-refresh and starts the first load. That order matters
 * because the listeners and loadData use views and the adapter that are assigned in the earlier
 * steps. loadData runs in lifecycleScope. It reads the token, grade and language, asks
 * ExamRepository for rosters, and switches between the list and the empty message. The progress
 * bar and refresh spinner are cleared at the end of every load.
 */
package com.valvirex.homeschool.student.ui.exams

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valvirex.homeschool.student.HomeschoolApplication
import com.valvirex.homeschool.student.R
import com.valvirex.homeschool.student.data.model.ExamRoster
import com.valvirex.homeschool.student.data.repository.AuthRepository
import com.valvirex.homeschool.student.data.repository.ExamRepository
import com.valvirex.homeschool.student.ui.dashboard.ExamsAdapter

import kotlinx.coroutines.launch

/**
 * ExamListActivity - Shows all available exams
 */
class ExamListActivity : AppCompatActivity() {
    
    /**
     * Both are assigned from HomeschoolApplication in onCreate. They are lateinit, so reading
     * either before that throws.
     */
    private lateinit var examRepository: ExamRepository
    private lateinit var authRepository: AuthRepository
    
    private lateinit var examsRecyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyTextView: TextView
    
    private lateinit var examsAdapter: ExamsAdapter
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_list)
        
        val app = application as HomeschoolApplication
        examRepository = app.examRepository
        authRepository = app.authRepository
        
        initViews()
        setupRecyclerView()
        setupListeners()
        loadData()
    }
    
    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        examsRecyclerView = findViewById(R.id.examsRecyclerView)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        progressBar = findViewById(R.id.progressBar)
        emptyTextView = findViewById(R.id.emptyTextView)
    }
    
    private fun setupRecyclerView() {
        examsAdapter = ExamsAdapter { exam ->
            openExamTaking(exam)
        }
        
        examsRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@ExamListActivity)
            adapter = examsAdapter
        }
    }
    
    private fun setupListeners() {
        swipeRefreshLayout.setOnRefreshListener {
            loadData(forceRefresh = true)
        }
    }
    
    private fun loadData(forceRefresh: Boolean = false) {
        // The coroutine is tied to the activity's lifecycle, so it is cancelled when the activity
        // is destroyed, and its view updates run on the main thread.
        lifecycleScope.launch {
            showLoading(true)
            
            val token = authRepository.getToken()
            // The stored token is sent as "Bearer <token>". With no token, authHeader is null, no
            // request is made, and the screen keeps whatever it showed before.
            val authHeader = if (token != null) "Bearer $token" else null
            
            val grade = authRepository.getStudentGrade()
            val language = authRepository.getStudentLanguage()
            
            if (authHeader != null) {
                val result = examRepository.getExamRosters(authHeader, grade, language)
                result.onSuccess { exams ->
                    if (exams.isEmpty()) {
                        emptyTextView.visibility = View.VISIBLE
                        examsRecyclerView.visibility = View.GONE
                        emptyTextView.text = getString(R.string.no_data)
                    } else {
                        emptyTextView.visibility = View.GONE
                        examsRecyclerView.visibility = View.VISIBLE
                        examsAdapter.submitList(exams)
                    }
                }.onFailure { e ->
                    Toast.makeText(this@ExamListActivity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                    // On failure, the error message appears twice: once in a long toast and once
                    // in emptyTextView.
                    emptyTextView.visibility = View.VISIBLE
                    emptyTextView.text = "Failed to load exams: ${e.message}"
                }
            }
            
            // This is reached after success, after failure and when no request was made, so the
            // progress bar and the pull-to-refresh spinner stop in every case.
            showLoading(false)
            swipeRefreshLayout.isRefreshing = false
        }
    }
    
    private fun openExamTaking(exam: ExamRoster) {
        val intent = Intent(this, ExamTakingActivity::class.java)
        // Passes the roster's id, title and duration under these string keys. The receiving
        // activity must read the same keys.
        intent.putExtra("exam_id", exam.id)
        intent.putExtra("exam_title", exam.title)
        intent.putExtra("exam_duration", exam.duration)
        startActivity(intent)
    }
    
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow, enabled in initViews, only finishes this activity and returns to
        // whatever started it.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
