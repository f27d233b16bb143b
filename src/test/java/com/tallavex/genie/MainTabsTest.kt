/*
 * Checks MainActivity's bottom navigation. Inbox is shown first, and each tab then swaps in its
 * own fragment, shows only its own label and shows the search button only on the inbox tab. check
 * waits until the fragment is resumed before comparing visibilities, so each tap's transaction has
 * to finish first. A user whose notifications are off also gets a snackbar that leads to the
 * notification settings.
 */
package com.tallavex.genie

import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.google.android.material.R as M
import com.tallavex.genie.activities.MainActivity
import com.tallavex.genie.fragments.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainTabsTest : AppTest() {
    @Test
    fun inboxFirstThenTabsSwitchFragmentLookAndSearch() {
        loggedIn()
        route("general/list") { json("""{"items":[]}""") }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This is read anew on each call because every tab replaces the fragment in the container.
        val shown = { a.supportFragmentManager.findFragmentById(R.id.frameLayout_Container) }
        val search = a.findViewById<View>(R.id.ib_search_main)
        val labels = listOf(R.id.tv_dashboard_bottom_navigation, R.id.tv_inbox_bottom_navigation, R.id.tv_todo_bottom_navigation,
            R.id.tv_assigned_bottom_navigation, R.id.tv_archive_bottom_navigation).map { a.findViewById<TextView>(it) }
        fun check(tab: Int, type: Class<*>) {
            assertTrue(type.simpleName, waitUntil { type.isInstance(shown()) && shown()!!.isResumed })
            // Only the selected tab's label is VISIBLE; the other four are GONE.
            assertEquals(labels.map { it.visibility }, labels.indices.map { if (it == tab) View.VISIBLE else View.GONE })
            assertEquals(tab == 1, search.visibility == View.VISIBLE)
        }
        check(1, InboxFragment::class.java)
        // A logged-in user whose notifications are off is told so, with a way to the settings.
        assertTrue(waitUntil { snackText(a)?.startsWith("Notifikasi sedang nonaktif") == true })
        // The snackbar action starts the app notification settings screen for this package.
        a.window.decorView.findViewById<View>(M.id.snackbar_action).performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to a.packageName, nextStarted(a)!!.let { it.action to it.getStringExtra(Settings.EXTRA_APP_PACKAGE) })

        a.findViewById<View>(R.id.ll_dashboard_bottom_navigation).performClick()
        check(0, DashboardFragment::class.java)
        // The dashboard shows only the under-development text.
        assertTrue(texts(shown()!!.requireView()).contains(a.getString(R.string.lbl_under_development)))
        listOf(R.id.ll_todo_bottom_navigation to TODOFragment::class.java, R.id.ll_assigned_bottom_navigation to AssignedFragment::class.java,
            R.id.ll_archive_bottom_navigation to ArchiveFragment::class.java, R.id.ll_inbox_bottom_navigation to InboxFragment::class.java)
            .forEachIndexed { i, (tab, type) ->
                a.findViewById<View>(tab).performClick()
                check(if (i == 3) 1 else i + 2, type)
            }
    }
}
