/*
 * Drives the settings-to-logout path on a signed-in MainActivity. The settings button opens
 * MoreActivity, which shows the stored profile name and job. Its logout button sends a DELETE to
 * the logout route carrying the access-1 bearer token from loggedIn, then opens LoginActivity and
 * finishes. By then the stored user data and access token must both be null.
 */
package com.tallavex.genie

import android.view.View
import android.widget.TextView
import com.tallavex.genie.activities.LoginActivity
import com.tallavex.genie.activities.MainActivity
import com.tallavex.genie.activities.MoreActivity
import com.tallavex.genie.helpers.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ProfileTest : AppTest() {
    @Test
    fun settingsShowsProfileAndLogoutClearsDataAndOpensLogin() {
        loggedIn()
        route("general/list") { json(fixture("general_list")) }
        route("logout") { json("""{"message":"Berhasil logout"}""") }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.ib_settings_main).performClick()
        // The non-null assertion makes a missing launch fail here rather than at the class check.
        val open = nextStarted(main)!!
        assertEquals(MoreActivity::class.java.name, open.component!!.className)

        // MoreActivity is built from the captured intent, so it gets whatever extras MainActivity
        // attached.
        val more = Robolectric.buildActivity(MoreActivity::class.java, open).setup().get()
        assertEquals("Andi Pratama", more.findViewById<TextView>(R.id.tv_name_more).text.toString())
        assertEquals("Kepala Cabang", more.findViewById<TextView>(R.id.tv_jobdesk_more).text.toString())

        more.findViewById<View>(R.id.bt_logout_more).performClick()
        var next: android.content.Intent? = null
        // Logout completes on other threads, so the test polls for up to ten seconds and keeps the
        // started intent in next.
        assertTrue(waitUntil(10000) { next = nextStarted(more); next != null })
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
        val logout = requestsTo("logout").single()
        assertEquals("DELETE", logout.method)
        assertEquals("Bearer access-1", logout.getHeader("Authorization"))
        // Both values are already null when LoginActivity starts.
        assertNull(Preferences.getUserData(app))
        assertNull(Preferences.getAccessToken(app))
        assertTrue(more.isFinishing)
    }
}
