/*
 * Checks sign-in, stored-session restore and logout through LoginActivity and DashboardActivity,
 * with canned server replies and assertions on what the auth repository keeps afterwards. signIn
 * fills both fields and clicks the button; the tests then wait for the next started activity or
 * for the error text. The last test calls performLogin directly, showing the token can come from a
 * Set-Cookie header when the body has none.
 */
package com.valvirex.homeschool.student

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.valvirex.homeschool.student.data.repository.performLogin
import com.valvirex.homeschool.student.ui.dashboard.DashboardActivity
import com.valvirex.homeschool.student.ui.login.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTestBase() {

    /**
     * Login user; its name "Ada" is not the name stored after sign-in, which the test expects from
     * the profile.
     */
    private val user = """{"_id":"u1","email":"ada@school.example","name":"Ada"}"""

    private fun loginScreen() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Fills both fields and clicks Sign In; the empty-field case is checked right away, while
     * server outcomes are waited for by the caller.
     */
    private fun LoginActivity.signIn(gapNumber: String, password: String) {
        findViewById<EditText>(R.id.gapNumberEditText).setText(gapNumber)
        findViewById<EditText>(R.id.passwordEditText).setText(password)
        findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun appStartsFromManifestOnLoginScreen() {
        // Resolves the launcher activity declared in the manifest instead of naming LoginActivity,
        // so the test fails if the manifest's launcher changes.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Class.forName returns Class<*>, so the cast to an Activity class is unchecked.
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        assertEquals(LoginActivity::class.java, activity.javaClass)
        assertNotNull(activity.findViewById<EditText>(R.id.gapNumberEditText))
        assertNotNull(activity.findViewById<EditText>(R.id.passwordEditText))
        assertEquals("Sign In", activity.findViewById<Button>(R.id.loginButton).text.toString())
        assertNotNull(activity.findViewById<TextView>(R.id.errorTextView))
    }

    @Test
    fun signInStoresTheSessionAndOpensTheDashboard() {
        // Sign-in needs two replies: the login supplies the token and user, the profile supplies
        // student id, grade, language, subjects, the special-needs flag and the stored name.
        reply("POST", "/auth/login", """{"token":"tok1","user":$user}""")
        reply("GET", "/students/me", """{"student":{"_id":"s1","userId":{"name":"Ada Lovelace"},
            "grade":"7","language":"English","selectedSubjects":["m1","s2"],"isSpecialNeeds":true}}""")
        val activity = loginScreen()
        activity.signIn("GAP100", "secret")

        assertEquals(DashboardActivity::class.java.name, awaitStarted(activity).component!!.className)
        assertTrue(activity.isFinishing)
        // The form is sent as JSON with exactly these two fields in this order.
        assertEquals("""{"gapNumber":"GAP100","password":"secret"}""", requestsTo("/auth/login")[0].body.readUtf8())
        // The profile request is authorised with the token from the login reply.
        assertEquals("Bearer tok1", requestsTo("/students/me")[0].getHeader("Authorization"))
        runBlocking {
            val auth = app.authRepository
            assertEquals("tok1", auth.getToken())
            // The user id comes from the login reply's user, the student id from the profile's
            // student.
            assertEquals("u1", auth.getUserId())
            assertEquals("s1", auth.getStudentId())
            assertEquals("7", auth.getStudentGrade())
            assertEquals("English", auth.getStudentLanguage())
            assertEquals(listOf("m1", "s2"), auth.getSelectedSubjects())
            // The name comes from the profile's nested userId, not the login user's "Ada".
            assertEquals("Ada Lovelace", auth.getUserName())
            assertNotNull(auth.getLastLogin())
            assertTrue(auth.isSpecialNeeds())
        }
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndEmptyFieldsSendNothing() {
        reply("POST", "/auth/login", "Invalid GAP number or password", code = 401)
        val activity = loginScreen()
        val error = activity.findViewById<TextView>(R.id.errorTextView)

        // An empty password is rejected before any request, with the error shown at once.
        activity.signIn("GAP100", "")
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("Please enter your GAP number and password", error.text.toString())
        assertTrue(requestsTo("/auth/login").isEmpty())

        activity.signIn("GAP100", "wrong")
        // The 401 body text is shown as the error unchanged.
        idleUntil { error.text.toString() == "Invalid GAP number or password" }
        assertNull(nextStarted(activity))
        // A failed login must leave no token stored.
        assertNull(runBlocking { app.authRepository.getToken() })
    }

    @Test
    fun storedTokenSkipsTheForm() {
        // A token without profile data is enough to skip the form.
        storeSession(withProfile = false)
        val activity = loginScreen()
        assertEquals(DashboardActivity::class.java.name, awaitStarted(activity).component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logoutClearsTheStoreAndReturnsToLogin() {
        storeSession()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        shadowOf(dashboard).clickMenuItem(R.id.action_logout)

        val next = awaitStarted(dashboard)
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The flags are exactly NEW_TASK and CLEAR_TASK, so the login screen starts in a fresh
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(dashboard.isFinishing)
        runBlocking {
            assertNull(app.authRepository.getToken())
            assertNull(app.authRepository.getStudentId())
            assertNull(app.authRepository.getUserName())
        }
    }

    @Test
    fun performLoginTakesTheTokenFromSetCookieOrFails() = runBlocking {
        val auth = app.authRepository
        // The body has no token; the Set-Cookie value token="abc" must come back as abc, without
        // the quotes and without the cookie attributes.
        reply("POST", "/auth/login", """{"user":$user}""", 200, "Set-Cookie" to "token=\"abc\"; Path=/; HttpOnly")
        val result = auth.performLogin("GAP100", "secret")
        assertEquals("abc", result.getOrThrow().token)
        assertEquals("abc", auth.getToken())

        // Logging out first means a null token afterwards reflects the failed login, not the
        // earlier one.
        auth.logout()
        // A cookie under another name holds no token, so the login fails with this message.
        reply("POST", "/auth/login", """{"user":$user}""", 200, "Set-Cookie" to "session=xyz; Path=/")
        val failed = auth.performLogin("GAP100", "secret")
        assertEquals("Authentication token not found in response.", failed.exceptionOrNull()?.message)
        assertNull(auth.getToken())
    }
}
