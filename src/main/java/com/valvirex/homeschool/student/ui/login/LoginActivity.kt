/*
 * Signs a student in with a GAP number and password through AuthRepository and then moves on to
 * DashboardActivity. onCreate first wires the form. It then asks the repository whether a session
 * is stored, and if so it jumps straight to the dashboard. A tap on the button validates the
 * fields locally and runs the login in the activity's lifecycle scope. While that runs, a progress
 * bar shows and the button is disabled. Success opens the dashboard; failure shows the error's
 * message.
 */
package com.valvirex.homeschool.student.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valvirex.homeschool.student.HomeschoolApplication
import com.valvirex.homeschool.student.R
import com.valvirex.homeschool.student.data.repository.AuthRepository
import com.valvirex.homeschool.student.ui.dashboard.DashboardActivity
import kotlinx.coroutines.launch

/**
 * Sign-in with GAP number and password. A stored token skips the form.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var authRepository: AuthRepository

    private lateinit var gapNumberEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private lateinit var errorTextView: TextView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The repository is shared through the application object, so this screen and the
        // dashboard see the same stored session.
        authRepository = (application as HomeschoolApplication).authRepository

        initViews()
        setupListeners()

        // The check runs after the form is set up and off the creation call. The form is therefore
        // ready if no session is stored, and it is replaced by the dashboard if one is.
        lifecycleScope.launch {
            if (authRepository.isLoggedIn()) {
                openDashboard()
            }
        }
    }

    private fun initViews() {
        gapNumberEditText = findViewById(R.id.gapNumberEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        loginButton = findViewById(R.id.loginButton)
        errorTextView = findViewById(R.id.errorTextView)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun setupListeners() {
        loginButton.setOnClickListener { attemptLogin() }
    }

    private fun attemptLogin() {
        // Only the GAP number is trimmed; the password is sent exactly as typed, spaces included.
        val gapNumber = gapNumberEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        // An empty field is told here, without a request.
        if (gapNumber.isEmpty() || password.isEmpty()) {
            showError("Please enter your GAP number and password")
            return
        }

        lifecycleScope.launch {
            // The previous error is hidden before each new attempt, so a stale message does not
            // stay next to a fresh result.
            errorTextView.visibility = View.GONE
            showLoading(true)
            val result = authRepository.login(gapNumber, password)
            // Loading is turned off before the result is handled, so after a failure the button is
            // usable again next to the error.
            showLoading(false)
            result.onSuccess {
                openDashboard()
            }.onFailure { error ->
                showError(error.message ?: "Login failed")
            }
        }
    }

    private fun openDashboard() {
        startActivity(Intent(this, DashboardActivity::class.java))
        // finish removes the login screen from the back stack, so Back from the dashboard does not
        // return to the form.
        finish()
    }

    private fun showError(message: String) {
        errorTextView.text = message
        errorTextView.visibility = View.VISIBLE
    }

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        // The button is disabled while a request runs, so a second tap cannot start a parallel
        // login.
        loginButton.isEnabled = !show
    }
}
