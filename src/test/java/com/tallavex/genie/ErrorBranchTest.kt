package com.tallavex.genie

import android.app.Activity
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

class ErrorBranchTest : AppTest() {
    private val expired = """{"message":"Signature has expired","error":"token_expired"}"""

    private fun assertLoggedOut(a: Activity) {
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
