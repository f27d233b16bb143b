/*
 * Exercises LoginActivity. The login helper fills both fields and taps the button, and each test
 * then checks what reached the login endpoint and what the screen did. A successful reply stores
 * both tokens with a Bearer prefix, records the push topic and opens MainActivity once a dialog is
 * dismissed. Error replies show a snackbar and keep the user on the screen. An empty field or an
 * unusable network sends no request at all.
 */
package com.tallavex.genie

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.tallavex.genie.activities.LoginActivity
import com.tallavex.genie.activities.MainActivity
import com.tallavex.genie.helpers.Preferences
import com.tallavex.genie.services.APIMain
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class LoginTest : AppTest() {
    /**
     * The request runs asynchronously, so the activity is returned for callers to wait on its
     * snackbar or its next started intent.
     */
    private fun login(user: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.tiet_username_login).setText(user)
        activity.findViewById<EditText>(R.id.tiet_password_login).setText(password)
        activity.findViewById<Button>(R.id.bt_login).performClick()
        return activity
    }

    @Test
    fun startShowsLoginAgainstTheSetting() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(activity.findViewById<Button>(R.id.bt_login).isShown)
        // Firebase has to be set up with the app's own google_app_id resource.
        assertEquals(app.getString(R.string.google_app_id), com.google.firebase.FirebaseApp.getInstance().options.applicationId)
        val call = APIMain.require().generalServices.list(null, 1)
        // The call is built against the configured server, and the URL holds only general_id=1, so
        // the null first argument adds nothing to the query.
        assertEquals(Api.url("/api/general/list?general_id=1"), call.request().url.toString())
    }

    @Test
    fun loginStoresTokensSubscribesTopicAndOpensMain() {
        route("login") { json("""{"access_token":"a1","refresh_token":"r1","user":${fixture("user")}}""") }
        val activity = login("andi", "andi123")
        // A successful login shows an AlertDialog first; its negative button lets the flow go on
        // to MainActivity.
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog().isShowing }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        var next: android.content.Intent? = null
        assertTrue(waitUntil(10000) { next = nextStarted(activity); next != null })
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        // The body must match exactly the compact JSON that org.json writes for these two fields.
        assertEquals(JSONObject("""{"username":"andi","password":"andi123"}""").toString(), requestsTo("login").single().body.readUtf8())
        assertEquals("Bearer a1", Preferences.getAccessToken(app))
        assertEquals("Bearer r1", Preferences.getRefreshToken(app))
        // The subscribed topic is remembered as the string "1".
        assertEquals("1", Preferences.getLastFcmTopic(app))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginErrorsShowMessageAndStay() {
        route("login") { json("""{"message":"Username atau password salah"}""", 400) }
        val activity = login("andi", "salah")
        assertTrue(waitUntil { snackText(activity) == "Username atau password salah" })

        // An empty or non-JSON error body falls back to the HTTP reason phrase, which is Bad
        // Request for a 400.
        route("login") { json("", 400) }
        login("andi", "salah").let { a -> assertTrue(waitUntil { snackText(a) == "Bad Request" }) }
        route("login") { json("<html>Bad Request</html>", 400) }
        login("andi", "salah").let { a -> assertTrue(waitUntil { snackText(a) == "Bad Request" }) }

        // A body with no message gives text starting "503, ", and none of these failures stores a
        // token.
        route("login") { json("{}", 503) }
        login("andi", "salah").let { a -> assertTrue(waitUntil { snackText(a)?.startsWith("503, ") == true }) }
        assertEquals(null, Preferences.getAccessToken(app))
    }

    @Test
    fun emptyFieldSendsNothing() {
        // An empty password stops the login before any request is made.
        login("andi", "")
        settle()
        assertTrue(Api.requests.isEmpty())
    }

    @Test
    fun noNetworkShowsMessageAndBackTwiceLeaves() {
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        // Empty network capabilities make the active network look unusable, so the login stops
        // with the no-internet message.
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance())
        val activity = login("andi", "andi123")
        assertTrue(waitUntil { snackText(activity) == app.getString(R.string.no_internet_message) })
        assertTrue(Api.requests.isEmpty())

        // The first back press only warns; the second one finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(!activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
