/*
 * Runs MainActivity's inbox, which asks the list route per tab with a general_id. The first tab
 * shows rows with name, job, last message, formatted time, unread count and an avatar. A row click
 * opens GeneralDetailActivity with the row's data, and a needs_refresh result reloads the list.
 * The other three tabs show their empty views. Only general_id 1 returns rows; every other id gets
 * an empty items list.
 */
package com.tallavex.genie

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.activities.GeneralDetailActivity
import com.tallavex.genie.activities.MainActivity
import com.tallavex.genie.helpers.Utils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ThreadListTest : AppTest() {
    @Test
    fun eachTabAsksItsListShowsRowsOrEmptyAndOpensDetail() {
        loggedIn()
        route("general/list") { r -> json(if (r.requestUrl!!.queryParameter("general_id") == "1") fixture("general_list") else """{"items":[]}""") }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rl_inbox)
        // Waiting for position 2 ensures three rows are bound before any is read.
        assertTrue(waitUntil { rv.findViewHolderForAdapterPosition(2) != null })
        fun row(i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView
        fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
        // Row 0: a reaction from the counterpart Siti (female); row 1: my action to several, shown as its counterpart P003.
        assertEquals(listOf("Siti Rahmawati", "Supervisor Operasional", "Rak sudah diisi kembali, foto terlampir.", Utils.formatDateTime("2026-12-17 19:03:11"), "1"),
            listOf(R.id.tv_employeename_item_inbox, R.id.tv_jobdesk_item_inbox, R.id.tv_description_item_inbox, R.id.tv_datetime_item_inbox, R.id.tv_unread_item_inbox).map { text(0, it) })
        // createdFromResId shows which drawable resource the avatar was set from.
        assertEquals(R.drawable.ic_woman, shadowOf(row(0).findViewById<ImageView>(R.id.siv_employee_item_inbox).drawable).createdFromResId)
        assertEquals("Budi Santoso" to "Mohon persetujuan retur barang rusak", text(1, R.id.tv_employeename_item_inbox) to text(1, R.id.tv_description_item_inbox))
        // Row 2's unread badge is GONE, not merely empty.
        assertEquals(View.GONE, row(2).findViewById<View>(R.id.tv_unread_item_inbox).visibility)

        row(0).performClick()
        val open = nextStarted(a)!!
        assertEquals(GeneralDetailActivity::class.java.name, open.component!!.className)
        val data = JSONObject(open.getStringExtra("data")!!)
        // The passed data carries the counterpart code and the ids of both the action and its
        // reaction.
        assertEquals(listOf("P002", 1, 2), listOf(data["counterpart"], data.getJSONObject("aksi")["id"], data.getJSONObject("reaksi")["id"]))
        // Detail came back with needs_refresh: the inbox asks again.
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, Intent().putExtra("needs_refresh", true))
        // The first load plus the reload make two list requests.
        assertTrue(waitUntil { requestsTo("general/list").size == 2 })

        // Each tab is paired with the empty view that must show once its empty list arrives.
        for ((tab, empty) in listOf(R.id.ll_todo_bottom_navigation to R.id.tv_empty_todo, R.id.ll_assigned_bottom_navigation to R.id.tv_empty_assigned,
                R.id.ll_archive_bottom_navigation to R.id.tv_empty_archive)) {
            a.findViewById<View>(tab).performClick()
            assertTrue(waitUntil { a.findViewById<View>(empty)?.isShown == true })
        }
        // general_id 1 comes twice, from the first load and the reload, followed by 2, 3 and 4 in
        // tab click order.
        assertEquals(listOf("1", "1", "2", "3", "4"), requestsTo("general/list").map { it.requestUrl!!.queryParameter("general_id") })
        // The last request still carries the stored access-1 token.
        assertEquals("Bearer access-1", requestsTo("general/list").last().getHeader("Authorization"))
    }
}
