/*
 * Checks how screens react to failed API calls. A body carrying the expiry marker leads to a
 * refresh call, and when that refresh is refused too, the stored user data and tokens are cleared
 * and LoginActivity is started. Other failures show a "code, message" snackbar and keep the user
 * logged in. The scenarios run in sequence within one test, and each calls loggedIn() again
 * because the previous logout cleared the session.
 */
package com.tallavex.genie

import android.app.Activity
import android.view.View
import com.tallavex.genie.activities.AddCustomActionActivity
import com.tallavex.genie.activities.LoginActivity
import com.tallavex.genie.activities.MainActivity
import com.tallavex.genie.helpers.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ErrorBranchTest : AppTest() {
    /**
     * This marker triggers the logout path whether the status is 401 or 500.
     */
    private val expired = """{"message":"Signature has expired","error":"token_expired"}"""

    private fun assertLoggedOut(a: Activity) {
        // The logout follows a refresh round trip, hence the longer wait.
        assertTrue(waitUntil(10000) { nextStarted(a)?.component?.className == LoginActivity::class.java.name })
        assertNull(Preferences.getUserData(app))
        assertNull(Preferences.getAccessToken(app))
        assertTrue(a.isFinishing)
    }

    @Test
    fun expiredSessionWithFailedRefreshLogsOutOtherCodesShowCodeAndMessage() {
        route("auth/refresh") { json(expired, 401) }

        // inbox list: 500 with the expiry marker
        loggedIn()
        route("general/list") { json(expired, 500) }
        assertLoggedOut(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals("Bearer refresh-1", requestsTo("auth/refresh").single().getHeader("Authorization"))

        // the archive left while its list is pending: the late expiry answer finds no screen, and nothing breaks
        loggedIn()
        val late = CountDownLatch(1)
        // Only the archive's list request, general_id 4, gets the expiry body, and its reply is
        // held on the latch for up to five seconds. The test leaves the archive tab meanwhile, so
        // the answer arrives after that screen is gone.
        route("general/list") { r -> if (r.requestUrl!!.queryParameter("general_id") == "4") json(expired, 500).also { late.await(5, TimeUnit.SECONDS) } else json("""{"items":[]}""") }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.ll_archive_bottom_navigation).performClick()
        assertTrue(waitUntil { requestsTo("general/list").any { it.requestUrl!!.queryParameter("general_id") == "4" } })
        main.findViewById<View>(R.id.ll_inbox_bottom_navigation).performClick()
        settle()
        late.countDown()
        // The late reply still causes a refresh, the second one in this test, yet no screen is
        // started afterwards.
        assertTrue(waitUntil { requestsTo("auth/refresh").size == 2 })
        settle(500)
        assertNull(nextStarted(main))

        // custom action's types: 401 with the marker
        loggedIn()
        route("topics") { json(expired, 401) }
        assertLoggedOut(Robolectric.buildActivity(AddCustomActionActivity::class.java).setup().get())

        // 401 without the marker, and another code: "code, message", the user stays
        for ((code, body) in listOf(401 to """{"message":"Tidak boleh"}""", 503 to "{}")) {
            loggedIn()
            route("topics") { json(body, code) }
            val a = Robolectric.buildActivity(AddCustomActionActivity::class.java).setup().get()
            assertTrue(waitUntil { snackText(a)?.startsWith("$code, ") == true })
            assertNotNull(Preferences.getUserData(app))
            assertNull(nextStarted(a))
        }
    }
}
