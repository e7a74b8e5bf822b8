/*
 * Shows the signed-in student a two-level list. First it lists subject groups, and after a group
 * is tapped it lists the subjects belonging to it; tapping a subject that has a PDF link opens
 * PdfViewerActivity. One RecyclerView is shared, and loadData swaps its adapter between
 * groupsAdapter and subjectsAdapter. selectedGroup alone decides the mode, the toolbar title and
 * which repository call runs. Group taps, back presses, the up button and swipe-to-refresh each
 * change or keep selectedGroup and then call loadData. onSaveInstanceState writes the same
 * "group_id" and "group_name" keys that onCreate reads, so a recreated screen comes back in the
 * same mode.
 */
package com.valvirex.homeschool.student.ui.subjects

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valvirex.homeschool.student.HomeschoolApplication
import com.valvirex.homeschool.student.R
import com.valvirex.homeschool.student.data.model.SubjectGroup
import com.valvirex.homeschool.student.data.repository.AuthRepository
import com.valvirex.homeschool.student.data.repository.SubjectRepository
import com.valvirex.homeschool.student.ui.dashboard.SubjectGroupsAdapter
import com.valvirex.homeschool.student.ui.dashboard.SubjectsAdapter
import com.valvirex.homeschool.student.ui.pdf.PdfViewerActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SubjectsActivity : AppCompatActivity() {

    private lateinit var subjectRepository: SubjectRepository
    private lateinit var authRepository: AuthRepository
    private lateinit var subjectsAdapter: SubjectsAdapter
    private lateinit var groupsAdapter: SubjectGroupsAdapter
    
    private lateinit var subjectsRecyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyTextView: TextView
    
    /**
     * Null means groups mode, and non-null means the subjects of that group. Only its id and name
     * are used, for filtering and for the title, so a group rebuilt from a bundle gets an empty
     * description.
     */
    private var selectedGroup: SubjectGroup? = null
    /**
     * Holds the coroutine of the latest loadData call so that the next call can cancel it.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subjects)

        // Both repositories come from the application object, and this cast throws if the app runs
        // under any other Application class.
        val app = application as HomeschoolApplication
        subjectRepository = app.subjectRepository
        authRepository = app.authRepository
        
        // Check if we're viewing subjects for a specific group; a recreated screen keeps the one
        // it had
        val groupState = savedInstanceState ?: intent.extras
        // A non-null savedInstanceState wins entirely over the intent extras, even when it holds
        // no group id. For example, if the intent named a group but the user went back to groups
        // before a rotation, group_id was saved as null, so the recreated screen shows groups.
        val groupId = groupState?.getString("group_id")
        val groupName = groupState?.getString("group_name")
        if (groupId != null) {
            selectedGroup = SubjectGroup(id = groupId, name = groupName ?: "", description = "")
        }

        // This order matters: selectedGroup must be restored before setupRecyclerViews picks the
        // first adapter, and the views must exist before loadData touches them.
        initViews()
        setupRecyclerViews()
        setupListeners()
        loadData()
        
        // Back leaves the selected group first, then closes the screen
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            // The callback is created enabled and never disabled, so it handles every back press
            // while this screen is active.
            override fun handleOnBackPressed() {
                if (selectedGroup != null) {
                    selectedGroup = null
                    loadData()
                } else {
                    finish()
                }
            }
        })
    }

    private fun initViews() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        subjectsRecyclerView = findViewById(R.id.subjectsRecyclerView)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        progressBar = findViewById(R.id.progressBar)
        emptyTextView = findViewById(R.id.emptyTextView)
    }

    private fun setupRecyclerViews() {
        // A subject whose pdfUrl is null or empty shows a toast instead of opening the viewer.
        subjectsAdapter = SubjectsAdapter { subject ->
            android.util.Log.d("SubjectsActivity", "Subject clicked: ${subject.name}, PDF URL: ${subject.pdfUrl}")
            if (!subject.pdfUrl.isNullOrEmpty()) {
                openPdfViewer(subject.pdfUrl, subject.name)
            } else {
                Toast.makeText(this, "No study material available", Toast.LENGTH_SHORT).show()
            }
        }
        
        // A group tap only sets the mode; the reload that follows swaps in subjectsAdapter and
        // fetches that group's subjects.
        groupsAdapter = SubjectGroupsAdapter { group ->
            android.util.Log.d("SubjectsActivity", "Group clicked: ${group.name}, ID: ${group.id}")
            selectedGroup = group
            loadData()
        }
        
        subjectsRecyclerView.layoutManager = LinearLayoutManager(this)
        // This sets only the first adapter, because every loadData run sets the adapter again for
        // its mode.
        subjectsRecyclerView.adapter = if (selectedGroup != null) {
            subjectsAdapter
        } else {
            groupsAdapter
        }
    }

    private fun setupListeners() {
        swipeRefreshLayout.setOnRefreshListener {
            // forceRefresh reaches only getSubjects, so in groups mode a pull-to-refresh makes the
            // same call as a normal load.
            loadData(forceRefresh = true)
        }
    }

    /**
     * Each call cancels the previous load and starts its own coroutine, so a late result never
     * overwrites the list of a later mode.
     */
    private fun loadData(forceRefresh: Boolean = false) {
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            showLoading(true)
            
            // If no token is stored, neither branch runs, and the coroutine only hides the spinner
            // and the refresh indicator, leaving the current list and title as they were.
            val token = authRepository.getToken()?.let { "Bearer $it" }
            val grade = authRepository.getStudentGrade()
            val language = authRepository.getStudentLanguage()
            
            if (token != null) {
                if (selectedGroup != null) {
                    // Show subjects for the selected group
                    supportActionBar?.title = selectedGroup?.name
                    subjectsRecyclerView.adapter = subjectsAdapter
                    
                    // Subjects are fetched for the student's grade and language and then filtered
                    // here by group id. For example, with five subjects of which two point to
                    // group A, selecting A shows those two, and subjects with no group never
                    // match.
                    subjectRepository.getSubjects(token, grade, language, forceRefresh).fold(
                        onSuccess = { subjects ->
                            // Filter subjects by the selected group
                            val filteredSubjects = subjects.filter { it.subjectGroupId?.id == selectedGroup?.id }
                            android.util.Log.d("SubjectsActivity", "Selected group: ${selectedGroup?.name}, ID: ${selectedGroup?.id}")
                            android.util.Log.d("SubjectsActivity", "All subjects count: ${subjects.size}")
                            android.util.Log.d("SubjectsActivity", "Filtered subjects count: ${filteredSubjects.size}")
                            filteredSubjects.forEach { subject ->
                                android.util.Log.d("SubjectsActivity", "Subject: ${subject.name}, PDF URL: ${subject.pdfUrl}")
                            }
                            if (filteredSubjects.isEmpty()) {
                                // The empty message and the list swap visibility, so only one of
                                // them is ever shown after a successful load.
                                emptyTextView.visibility = View.VISIBLE
                                subjectsRecyclerView.visibility = View.GONE
                                emptyTextView.text = "No subjects in this group"
                            } else {
                                emptyTextView.visibility = View.GONE
                                subjectsRecyclerView.visibility = View.VISIBLE
                                subjectsAdapter.submitList(filteredSubjects)
                            }
                        },
                        onFailure = { error ->
                            Toast.makeText(this@SubjectsActivity, error.message, Toast.LENGTH_SHORT).show()
                            emptyTextView.visibility = View.VISIBLE
                            emptyTextView.text = "Error loading subjects"
                        }
                    )
                } else {
                    // Show subject groups
                    supportActionBar?.title = getString(R.string.subjects_title)
                    // The adapter and title are switched before the fetch, so the groups list is
                    // already attached while the request is in flight.
                    subjectsRecyclerView.adapter = groupsAdapter
                    
                    subjectRepository.getSubjectGroups(token, grade, language).fold(
                        onSuccess = { groups ->
                            if (groups.isEmpty()) {
                                emptyTextView.visibility = View.VISIBLE
                                subjectsRecyclerView.visibility = View.GONE
                                emptyTextView.text = getString(R.string.no_data)
                            } else {
                                emptyTextView.visibility = View.GONE
                                subjectsRecyclerView.visibility = View.VISIBLE
                                groupsAdapter.submitList(groups)
                            }
                        },
                        onFailure = { error ->
                            Toast.makeText(this@SubjectsActivity, error.message, Toast.LENGTH_SHORT).show()
                            emptyTextView.visibility = View.VISIBLE
                            emptyTextView.text = "Error loading subject groups"
                        }
                    )
                }
            }
            
            // This runs after success, after failure and when the token is missing, so both
            // loading indicators stop at the end of every run that is not cancelled.
            showLoading(false)
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // In groups mode this stores null, which onCreate reads back as no selected group.
        outState.putString("group_id", selectedGroup?.id)
        outState.putString("group_name", selectedGroup?.name)
    }

    /**
     * The PDF URL and the subject name travel to the viewer as intent extras.
     */
    private fun openPdfViewer(pdfUrl: String, subjectName: String) {
        val intent = Intent(this, PdfViewerActivity::class.java).apply {
            putExtra("pdf_url", pdfUrl)
            putExtra("subject_name", subjectName)
        }
        startActivity(intent)
    }

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The up arrow mirrors the back callback: it leaves the selected group first, otherwise it
     * finishes the screen, and it returns true in both cases so the event counts as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                if (selectedGroup != null) {
                    selectedGroup = null
                    loadData()
                    true
                } else {
                    finish()
                    true
                }
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
