// The README's start, not part of the test run (stubs/start.sh runs it): the app under Robolectric
// as Android starts it, HomeschoolApplication and then the manifest's MAIN/LAUNCHER activity, pointed
// at the stub API by -Dhomeschool.api.url. Given -Dstart.gapNumber and -Dstart.password it signs in
// through the login screen and shows the next screen. It prints the text the screen shows and saves
// a PNG of it as target/start-screen.png.
package com.valvirex.homeschool.student.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.valvirex.homeschool.student.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Unlike Android, where the system starts the launcher activity, Robolectric's controller
        // builds it here, and setup() drives it through create, start and resume on this thread.
        var activity = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val gapNumber = System.getProperty("start.gapNumber").orEmpty()
        if (gapNumber.isNotEmpty()) {
            activity.findViewById<EditText>(R.id.gapNumberEditText).setText(gapNumber)
            activity.findViewById<EditText>(R.id.passwordEditText).setText(System.getProperty("start.password").orEmpty())
            activity.findViewById<View>(R.id.loginButton).performClick()
            var next: Intent? = null
            // Robolectric records startActivity intents instead of launching them, unlike Android,
            // so the next screen opens only when it is built by hand from the recorded intent.
            run(15_000) { shadowOf(activity).nextStartedActivity.also { next = it } != null || activity.busy().not() && activity.errorShown() }
            next?.let { activity = open(it) }
        }
        run(15_000) { !activity.busy() }
        run(1_000) { false }
        show(activity)
    }

    private fun Activity.busy() = views(window.decorView).any { it is ProgressBar && it.isShown }

    private fun Activity.errorShown() = findViewById<View>(R.id.errorTextView)?.isShown == true

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** Runs the main looper until [done] or [timeoutMs] has passed. */
    private fun run(timeoutMs: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts(root: View) = views(root).filterIsInstance<TextView>().filter { it.isShown }.mapNotNull { view ->
        val text = view.transformationMethod?.getTransformation(view.text, view) ?: view.text
        text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.let { "[$it]" }
    }

    private fun show(activity: Activity) {
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        println("=== ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println(it) }
        dialogs.forEach { dialog -> println("=== dialog"); texts(dialog).forEach { println(it) } }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        dialogs.forEach { dialog ->
            canvas.save()
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== saved ${file.absolutePath}")
    }
}
