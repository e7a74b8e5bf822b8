package com.valvirex.homeschool.student

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.valvirex.homeschool.student.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTestBase() {

    @Test
    fun appStartsFromManifestOnLoginScreen() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        assertEquals(LoginActivity::class.java, activity.javaClass)
        assertNotNull(activity.findViewById<EditText>(R.id.gapNumberEditText))
        assertNotNull(activity.findViewById<EditText>(R.id.passwordEditText))
        assertEquals("Sign In", activity.findViewById<Button>(R.id.loginButton).text.toString())
        assertNotNull(activity.findViewById<TextView>(R.id.errorTextView))
    }
}
