package com.tallavex.genie

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.tallavex.genie.helpers.Preferences
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList

/** The app's API, served by MockWebServer; the setting genie.server points the app at it. */
object Api {
    /** Answers by path (without the query); each test sets its own. */
    val routes = HashMap<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.requestUrl!!.encodedPath
                return synchronized(routes) { routes[path] }?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        start()
    }

    init {
        System.setProperty("genie.server", server.url("/").toString().trimEnd('/'))
    }

    fun url(path: String) = server.url(path).toString()
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    companion object {
        /** Before Robolectric creates the app: the phone's VM, and the setting pointed at MockWebServer. */
        @BeforeClass
        @JvmStatic
        fun prepare() {
            Phone.prepareVm()
            Api.url("/")
        }

        /** A saved answer of the backend replacement, from src/test/resources/api. */
        fun fixture(name: String): String =
            AppTest::class.java.getResource("/api/$name.json")!!.readText()

        fun json(body: String, code: Int = 200): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
    }

    @Before
    fun startPhone() {
        synchronized(Api.routes) { Api.routes.clear() }
        Api.requests.clear()
        // FileProvider keeps each authority's roots statically; every test's app has a new data folder
        ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
        // and the snackbar queue, which would else wait on a snackbar of an earlier test's screen
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null)
        Phone.start()
    }

    fun route(path: String, answer: (RecordedRequest) -> MockResponse) {
        synchronized(Api.routes) { Api.routes["/api/$path"] = answer }
    }

    fun requestsTo(path: String) = Api.requests.filter { it.requestUrl!!.encodedPath == "/api/$path" }

    /** What LoginActivity stores for andi (kode 1, pegawai P001). */
    fun loggedIn() {
        Preferences.setAccessToken(app, "Bearer access-1")
        Preferences.setRefreshToken(app, "Bearer refresh-1")
        Preferences.setUserData(app, fixture("user"))
    }

    /** Lets the app's HTTP calls answer and the main looper run them, until [done]. */
    fun waitUntil(timeoutMs: Long = 5000, done: () -> Boolean): Boolean = Phone.idleUntil(timeoutMs, done)

    fun settle(ms: Long = 300) = Phone.idleUntil(ms)

    /** The newest snackbar's text (an older one may still be leaving). */
    fun snackText(activity: Activity): String? {
        fun find(v: View): List<Snackbar.SnackbarLayout> = (v as? Snackbar.SnackbarLayout)?.let { listOf(it) }
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } }.orEmpty()
        return find(activity.window.decorView).lastOrNull()?.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
