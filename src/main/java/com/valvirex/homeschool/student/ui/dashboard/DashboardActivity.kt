/*
 * Shows the student's home screen: a profile header, course groups, open exams and several
 * counters, all read from repositories held by the application object. onCreate gets the
 * repositories, then views, adapters and listeners, and only then calls loadData, because each
 * later step uses lateinit fields set by the earlier ones. loadData runs one coroutine that reads
 * the token, checks payment state and resolves the profile. It then fetches subject groups,
 * completed exam IDs and exam rosters in that order, filling adapters and counters as each result
 * arrives. Two flags record which collapsible sections are open; both the click handlers and
 * loadData read and change them.
 */
package com.valvirex.homeschool.student.ui.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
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
import com.valvirex.homeschool.student.data.repository.SubjectRepository
import com.valvirex.homeschool.student.ui.exams.ExamListActivity
import com.valvirex.homeschool.student.ui.exams.ExamTakingActivity
import com.valvirex.homeschool.student.ui.login.LoginActivity
import com.valvirex.homeschool.student.ui.subjects.SubjectsActivity
import com.valvirex.homeschool.student.util.UpdateManager
import com.google.android.material.card.MaterialCardView
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Every lateinit view field is assigned in initViews, and the adapters in setupRecyclerViews,
 * before any listener or loadData can touch them.
 */
class DashboardActivity : AppCompatActivity() {
    
    private lateinit var subjectsRecyclerView: RecyclerView
    private lateinit var examsRecyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    
    // Header Views
    private lateinit var studentNameTextView: TextView
    private lateinit var studentDetailsTextView: TextView
    private lateinit var syncStatusTextView: TextView
    
    // End Views
    private lateinit var examsDoneTextView: TextView
    
    // Stats Views
    private lateinit var coursesCountTextView: TextView
    private lateinit var completedCountTextView: TextView
    private lateinit var progressCountTextView: TextView
    
    // Dropdown control Views
    private lateinit var subjectsHeaderCard: MaterialCardView
    private lateinit var examsHeaderCard: MaterialCardView
    private lateinit var subjectsArrowIcon: ImageView
    private lateinit var examsArrowIcon: ImageView
    
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var subjectsAdapter: SubjectGroupsAdapter
    private lateinit var examsAdapter: ExamsAdapter
    private lateinit var subjectRepository: SubjectRepository
    private lateinit var examRepository: ExamRepository
    private lateinit var authRepository: AuthRepository
    
    /**
     * Both sections start collapsed; these flags must match what toggleSection last applied, since
     * the click handlers flip them rather than reading the view state.
     */
    private var isSubjectsExpanded = false
    private var isExamsExpanded = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        
        val app = application as HomeschoolApplication
        subjectRepository = app.subjectRepository
        examRepository = app.examRepository
        authRepository = app.authRepository
        
        // The order matters: setupRecyclerViews and setupListeners use the views found here, and
        // loadData uses the adapters.
        initViews()
        setupRecyclerViews()
        setupListeners()
        loadData()
        
        // Check for app updates
        val updateManager = UpdateManager(this)
        updateManager.checkForUpdates()
    }
    
    /**
     * Looks up every view by ID from activity_dashboard and installs the layout's toolbar as the
     * action bar so that onCreateOptionsMenu has a bar to fill.
     */
    private fun initViews() {
        subjectsRecyclerView = findViewById(R.id.subjectsRecyclerView)
        examsRecyclerView = findViewById(R.id.examsRecyclerView)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        progressBar = findViewById(R.id.progressBar)
        
        // Header components
        studentNameTextView = findViewById(R.id.studentNameTextView)
        studentDetailsTextView = findViewById(R.id.studentDetailsTextView)
        syncStatusTextView = findViewById(R.id.syncStatusTextView)
        
        // Section end components
        examsDoneTextView = findViewById(R.id.examsDoneTextView)
        
        // Stats layouts
        coursesCountTextView = findViewById(R.id.coursesCountTextView)
        completedCountTextView = findViewById(R.id.completedCountTextView)
        progressCountTextView = findViewById(R.id.progressCountTextView)
        
        // Dropdown handles
        subjectsHeaderCard = findViewById(R.id.subjectsHeaderCard)
        examsHeaderCard = findViewById(R.id.examsHeaderCard)
        subjectsArrowIcon = findViewById(R.id.subjectsArrowIcon)
        examsArrowIcon = findViewById(R.id.examsArrowIcon)
        
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    }
    
    /**
     * Subject group taps open SubjectsActivity with the group's ID and name as extras; exam taps
     * go through openExamTaking.
     */
    private fun setupRecyclerViews() {
        subjectsAdapter = SubjectGroupsAdapter { group ->
            val intent = Intent(this, SubjectsActivity::class.java).apply {
                putExtra("group_id", group.id)
                putExtra("group_name", group.name)
            }
            startActivity(intent)
        }
        
        examsAdapter = ExamsAdapter { exam ->
            openExamTaking(exam)
        }
        
        subjectsRecyclerView.layoutManager = LinearLayoutManager(this)
        subjectsRecyclerView.adapter = subjectsAdapter
        
        examsRecyclerView.layoutManager = LinearLayoutManager(this)
        examsRecyclerView.adapter = examsAdapter
    }
    
    private fun setupListeners() {
        // A swipe reloads with forceRefresh set, so loadData leaves the sections as the user left
        // them instead of opening them again.
        swipeRefreshLayout.setOnRefreshListener {
            loadData(forceRefresh = true)
        }
        
        subjectsHeaderCard.setOnClickListener {
            isSubjectsExpanded = !isSubjectsExpanded
            toggleSection(subjectsRecyclerView, subjectsArrowIcon, isSubjectsExpanded)
            // Opening the subjects section hides the no-exams message; closing it leaves that
            // message as it was.
            if (isSubjectsExpanded) {
                examsDoneTextView.visibility = View.GONE
            }
        }
        
        examsHeaderCard.setOnClickListener {
            isExamsExpanded = !isExamsExpanded
            toggleSection(examsRecyclerView, examsArrowIcon, isExamsExpanded)
            // The no-exams message appears only when the exams section is open, the list is empty
            // and no load is running, so an empty list that is still loading does not count as
            // done.
            if (isExamsExpanded && examsAdapter.itemCount == 0 && !progressBar.isShown) {
                examsDoneTextView.visibility = View.VISIBLE
            } else {
                examsDoneTextView.visibility = View.GONE
            }
        }
    }
    
    /**
     * Shows or hides the list and turns the arrow 180 degrees when open, 0 when closed.
     */
    private fun toggleSection(view: View, arrowIcon: ImageView, expand: Boolean) {
        view.visibility = if (expand) View.VISIBLE else View.GONE
        arrowIcon.rotation = if (expand) 180f else 0f
    }
    
    /**
     * The coroutine is tied to the activity lifecycle, so it stops if the screen is destroyed
     * during the network calls.
     */
    private fun loadData(forceRefresh: Boolean = false) {
        lifecycleScope.launch {
            showLoading(true)
            
            val token = authRepository.getToken()
            // Without a token nothing below can be fetched, so the user is sent to login at once.
            if (token == null) {
                showLoading(false)
                logout()
                return@launch
            }

            // Check payment status
            checkPaymentStatus(token)
            
            // 1. LOAD STORED PROFILE
            var grade = authRepository.getStudentGrade()
            var language = authRepository.getStudentLanguage()
            var name = authRepository.getUserName()
            var studentId = authRepository.getStudentId()

            // 2. ONLY IF ANYTHING IS MISSING, FETCH FROM SERVER
            if (grade == null || language == null || name == null || studentId == null) {
                val studentResult = authRepository.getStudentInfo(token)
                if (studentResult.isSuccess) {
                    val student = studentResult.getOrNull()!!
                    grade = student.grade
                    language = student.language
                    name = student.user.name
                    studentId = student.id
                    
                    // Show popup on first login (no last login recorded)
                    if (student.user.lastLogin == null) {
                        showSpecialNeedsDialog()
                    }
                } else {
                    showLoading(false)
                    swipeRefreshLayout.isRefreshing = false
                    Toast.makeText(this@DashboardActivity, "Profile Error: ${studentResult.exceptionOrNull()?.message ?: "Unknown error"}", Toast.LENGTH_LONG).show()
                    return@launch
                }
            }
            
            // Set student info UI
            studentNameTextView.text = name
            studentDetailsTextView.text = getString(R.string.student_details_format, grade, language)
            
            // The subject and exam calls take the token with a Bearer prefix, while the profile
            // and payment calls above take it bare.
            val bearerToken = "Bearer $token"
            
            // 3. LOAD COURSES
            val subjectResult = subjectRepository.getSubjectGroups(bearerToken, grade, language)
            if (subjectResult.isSuccess) {
                val groups = subjectResult.getOrThrow()
                subjectsAdapter.submitList(groups)
                coursesCountTextView.text = groups.size.toString()
                
                // On the first load only, a non-empty result opens a collapsed section; with
                // forceRefresh, a section the user closed stays closed.
                if (groups.isNotEmpty() && !isSubjectsExpanded && !forceRefresh) {
                    isSubjectsExpanded = true
                    toggleSection(subjectsRecyclerView, subjectsArrowIcon, true)
                }
            } else {
                Toast.makeText(this@DashboardActivity, "Subjects: ${subjectResult.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
            }
            
            // 4. LOAD COMPLETED EXAMS
            val completedResult = examRepository.getCompletedExamIds(bearerToken, studentId)
            // If the completed IDs cannot be loaded, the set is empty, so the counter shows 0 and
            // no roster is filtered out below.
            val completedIds = if (completedResult.isSuccess) completedResult.getOrThrow() else emptySet()
            completedCountTextView.text = completedIds.size.toString()
            
            // 5. LOAD EXAMS
            val examResult = examRepository.getExamRosters(bearerToken, grade, language)
            if (examResult.isSuccess) {
                // Rosters whose ID is in the completed set are dropped; for example, 5 rosters
                // with 2 completed leave 3, and that 3 is the in-progress count.
                val rosters = examResult.getOrThrow().filter { it.id !in completedIds }
                examsAdapter.submitList(rosters)
                
                if (rosters.isEmpty()) {
                    // An empty list shows the done message only if the user already has the exams
                    // section open; it does not open the section.
                    if (isExamsExpanded) examsDoneTextView.visibility = View.VISIBLE
                } else {
                    examsDoneTextView.visibility = View.GONE
                    if (!isExamsExpanded && !forceRefresh) {
                        isExamsExpanded = true
                        toggleSection(examsRecyclerView, examsArrowIcon, true)
                    }
                }
                progressCountTextView.text = rosters.size.toString()
            } else {
                Toast.makeText(this@DashboardActivity, "Exams: ${examResult.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
            }
            
            // 6. LOAD SYNC STATUS
            val pendingCount = examRepository.getPendingSubmissionsCount()
            // A positive count shows the pending sync line, for example with a count of 2; zero
            // hides it.
            if (pendingCount > 0) {
                syncStatusTextView.text = getString(R.string.pending_sync_format, pendingCount)
                syncStatusTextView.visibility = View.VISIBLE
            } else {
                syncStatusTextView.visibility = View.GONE
            }
            
            showLoading(false)
            // This is reached only when no early return occurs. The profile error path above
            // clears the refresh state itself before it returns.
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Shows the lock dialog only when the call succeeds and returns true and the date has reached
     * the cutoff in the comment below; any failure or exception is dropped and loading carries on.
     */
    private suspend fun checkPaymentStatus(token: String) {
        try {
            val result = authRepository.getPaymentStatus(token)
            if (result.isSuccess && result.getOrNull() == true) {
                // Lock the account if fees are missing and the date is on or after June 30th
                val now = Calendar.getInstance()
                val month = now.get(Calendar.MONTH) // 0-indexed (5 is June)
                val day = now.get(Calendar.DAY_OF_MONTH)
                
                // Calendar months are counted from 0: month 6 always passes, month 5 passes only
                // from day 30, and month 4 never passes.
                if (month > 5 || (month == 5 && day >= 30)) {
                    showLockedDialog()
                }
            }
        } catch (e: Exception) {
            // Errors are ignored
        }
    }

    /**
     * The dialog cannot be cancelled, so Logout is its only way out; loadData keeps running behind
     * it.
     */
    private fun showLockedDialog() {
        AlertDialog.Builder(this)
            .setTitle("Account Locked")
            .setMessage("Your account is in arrears. Please inform your parent that your account has been locked due to unpaid fees.")
            .setCancelable(false)
            .setPositiveButton("Logout") { _, _ ->
                logout()
            }
            .show()
    }
    
    /**
     * Either answer sends the choice to the repository; the dialog cannot be dismissed without
     * answering.
     */
    private fun showSpecialNeedsDialog() {
        AlertDialog.Builder(this)
            .setTitle("Special Needs Student")
            .setMessage("Are you a special needs student? This will give you 50% more time for exams.")
            .setCancelable(false)
            .setPositiveButton("Yes") { _, _ ->
                updateSpecialNeedsStatus(true)
            }
            .setNegativeButton("No") { _, _ ->
                updateSpecialNeedsStatus(false)
            }
            .show()
    }
    
    /**
     * The update runs in the lifecycle scope, so it is not waited for and its result is not
     * checked here.
     */
    private fun updateSpecialNeedsStatus(isSpecialNeeds: Boolean) {
        lifecycleScope.launch {
            authRepository.updateSpecialNeeds(isSpecialNeeds)
        }
    }
    
    /**
     * ExamTakingActivity gets the roster's ID, title and duration under these extra keys.
     */
    private fun openExamTaking(roster: ExamRoster) {
        val intent = Intent(this, ExamTakingActivity::class.java).apply {
            putExtra("exam_id", roster.id)
            putExtra("exam_title", roster.title)
            putExtra("exam_duration", roster.duration)
        }
        startActivity(intent)
    }
    
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }
    
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.dashboard_menu, menu)
        return true
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handles the toolbar menu; the subjects item starts SubjectsActivity with no group
        // extras, unlike a tap in the subjects list.
        return when (item.itemId) {
            R.id.action_subjects -> {
                startActivity(Intent(this, SubjectsActivity::class.java))
                true
            }
            R.id.action_exams -> {
                val intent = Intent(this, ExamListActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_logout -> {
                logout()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    
    /**
     * Runs the repository logout inside a coroutine, then starts login in a new, cleared task and
     * finishes this screen, so Back cannot return to the dashboard.
     */
    private fun logout() {
        lifecycleScope.launch {
            authRepository.logout()
            val intent = Intent(this@DashboardActivity, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }
}
