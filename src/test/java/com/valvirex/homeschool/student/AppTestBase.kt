/*
 * Gives each Robolectric test a fresh local server and a signed-out session. startServer installs
 * a dispatcher that records every request and answers from the replies map. It binds the server to
 * a free local port, points RetrofitClient at it through the system property, and clears the
 * stored session. stopServer shuts the server down, removes the property and resets WorkManager.
 * Tests register replies before the screen calls the server. They then use idleUntil and the
 * recorded requests to wait for, and check, what the app did.
 */
package com.valvirex.homeschool.student

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.impl.WorkManagerImpl
import com.valvirex.homeschool.student.data.model.AuthResponse
import com.valvirex.homeschool.student.data.model.User
import com.valvirex.homeschool.student.data.remote.RetrofitClient
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Starts each test with an empty session and a MockWebServer that answers by "METHOD path" with
 * the test's own replies (404 otherwise); RetrofitClient's setting points the app at it.
 */
abstract class AppTestBase {
    protected val app: HomeschoolApplication
        get() = RuntimeEnvironment.getApplication() as HomeschoolApplication

    protected val server = MockWebServer()
    private val replies = mutableMapOf<String, MockResponse>()
    /**
     * A thread-safe list, because the dispatcher adds requests on the server's threads while the
     * test thread reads them.
     */
    protected val requests = CopyOnWriteArrayList<RecordedRequest>()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The key uses the encoded path without the query, so a reply for GET
                // /exam-results also answers /exam-results?studentId=s1.
                return replies["${request.method} ${request.requestUrl!!.encodedPath}"]
                    ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // RetrofitClient's interceptor takes only the scheme, host and port from this URL; paths
        // stay as the app built them.
        System.setProperty(RetrofitClient.API_URL_PROPERTY, server.url("/").toString())
        // The preferences DataStore is one per process: clear what an earlier test stored
        runBlocking { app.authRepository.logout() }
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty(RetrofitClient.API_URL_PROPERTY)
        // WorkManager is one per process too: the next test's app initializes its own
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** A signed-in student; withProfile also stores the student details the dashboard reads. */
    protected fun storeSession(withProfile: Boolean = true) = runBlocking {
        app.authRepository.saveAuthData(AuthResponse("tok1", User("u1", "ada@school.example", "Ada Lovelace")))
        if (withProfile) app.authRepository.saveStudentInfo("s1", "7", "English")
    }

    /**
     * A later reply for the same method and path replaces the earlier one, which lets a test
     * change answers between loads. delayMs holds back the response headers; because it follows
     * the vararg, it must be passed by name.
     */
    protected fun reply(method: String, path: String, body: String, code: Int = 200, vararg headers: Pair<String, String>, delayMs: Long = 0) {
        replies["$method $path"] = MockResponse().setResponseCode(code).setBody(body).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS)
            .setHeader("Content-Type", "application/json")
            .apply { headers.forEach { (name, value) -> addHeader(name, value) } }
    }

    protected fun requestsTo(path: String) = requests.filter { it.requestUrl!!.encodedPath == path }

    /**
     * The condition is checked before the deadline, so it still passes if met on the last round.
     */
    protected fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("condition not met in ${timeoutMs}ms")
            // Idling the main looper runs UI and coroutine work posted there. The short sleep
            // gives the server and background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    protected fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    protected fun pullToRefresh(layout: SwipeRefreshLayout) {
        // The refresh listener is a private field read by reflection. Calling onRefresh directly
        // does not show the spinner.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    protected fun awaitStarted(activity: Activity): Intent {
        var started: Intent? = null
        // Each call takes the next intent off the queue, so the one found inside the condition is
        // kept in started.
        idleUntil { nextStarted(activity).also { started = it } != null }
        return started!!
    }
}
