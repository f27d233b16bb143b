/*
 * Follows GeneralDetailActivity through one thread. Its header comes from the list item passed as
 * data, and the timeline loads from inbox/detail in pages of 30 as the list scrolls, with repeated
 * entries merged. Opening chat from an unread reaction first marks it read through inbox/readed.
 * When chat returns needs_refresh, page 1 reloads, and the activity passes the flag back on
 * leaving. Page contents are built from the inbox_detail fixture by overwriting action ids.
 */
package com.tallavex.genie

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.activities.GeneralDetailActivity
import com.tallavex.genie.activities.GeneralSubDetailActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ThreadDetailTest : AppTest() {
    @Test
    fun headerTimelinePagesWithoutDuplicatesAndUnreadIsMarkedBeforeChat() {
        loggedIn()
        val saved = JSONObject(fixture("inbox_detail")).getJSONArray("items")
        fun item(i: Int) = JSONObject(saved[i].toString())
        // Page 1: the unread reaction 2, then 29 actions 101..129; page 2 repeats R_2 and A_129, adds R_1 and A_1.
        val actions = (101..129).map { id -> item(1).also { it.getJSONObject("aksi").put("id", id) } }
        // Page 1 holds 30 entries, matching per_page. Page 2 holds 4, two of them repeats, so the
        // merged list has 32.
        val pages = mapOf("1" to listOf(item(0)) + actions, "2" to listOf(item(0), actions.last(), item(3), item(4)))
        route("inbox/detail") { r ->
            val p = r.requestUrl!!.queryParameter("page")!!
            // has_more is true only for page 1, so nothing beyond page 2 should be asked for.
            json("""{"items":${JSONArray(pages[p])},"meta":{"page":$p,"has_more":${p == "1"}}}""")
        }
        route("inbox/readed") { json("""{"message":"Sudah dibaca"}""") }
        val start = Intent(app, GeneralDetailActivity::class.java).putExtra("data", JSONObject(fixture("general_list")).getJSONArray("items")[0].toString())
        val a = Robolectric.buildActivity(GeneralDetailActivity::class.java, start).setup().get()
        assertEquals(listOf("Siti Rahmawati", "Supervisor Operasional", "Cabang Bandung"),
            listOf(R.id.tv_employeename_general_detail, R.id.tv_jobdesk_general_detail, R.id.tv_outlet_general_detail).map { a.findViewById<TextView>(it).text.toString() })
        val rv = a.findViewById<RecyclerView>(R.id.rv_general_detail)
        // The 30 items are the reaction plus the 29 actions.
        assertTrue(waitUntil { rv.adapter!!.itemCount == 30 })
        assertEquals(listOf("P002", "1", "30"), requestsTo("inbox/detail").single().requestUrl!!.let { u -> listOf("counterpart_kode", "page", "per_page").map { u.queryParameter(it) } })
        val first = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("Laporan kunjungan Cabang Bandung", "Rak sudah diisi kembali, foto terlampir."),
            listOf(R.id.tv_title_item_inbox_detail, R.id.tv_message_item_inbox_detail).map { first.findViewById<TextView>(it).text.toString() })

        // Scrolling far past the end reaches the last row, which asks for the next page.
        rv.scrollBy(0, 100_000)
        assertTrue(waitUntil { rv.adapter!!.itemCount == 32 })
        assertEquals("2", requestsTo("inbox/detail").last().requestUrl!!.queryParameter("page"))
        // A further scroll after the last page must send no new request.
        rv.scrollBy(0, 100_000)
        settle()
        assertEquals(2, requestsTo("inbox/detail").size)

        // A read action opens the chat at once; the unread reaction is marked read first.
        rv.scrollToPosition(0); settle()
        // Position 1 is a read action, so chat starts at once with no readed call.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(GeneralSubDetailActivity::class.java.name, nextStarted(a)!!.component!!.className)
        // The unread reaction's detail button marks it read before chat starts, which is why the
        // launch is awaited.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ib_detail_item_inbox_detail).performClick()
        var chat: Intent? = null
        assertTrue(waitUntil { chat = nextStarted(a); chat != null })
        // The readed query carries the reaction id 2 and the type REAKSI.
        assertEquals(listOf("2", "REAKSI"), requestsTo("inbox/readed").single().requestUrl!!.let { u -> listOf(u.queryParameter("aksi_reaksi_id"), u.queryParameter("tipe")) })
        assertEquals("P002" to 2, chat!!.getStringExtra("counterpart") to JSONObject(chat!!.getStringExtra("data")!!).getJSONObject("reaksi").getInt("id"))

        // The chat says needs_refresh: page 1 reloads, and the flag goes back up on leaving.
        shadowOf(a).receiveResult(chat, Activity.RESULT_OK, Intent().putExtra("needs_refresh", true))
        // The reload replaces the list with page 1 again, so it is back to 30 items after a third
        // request.
        assertTrue(waitUntil { requestsTo("inbox/detail").size == 3 && rv.adapter!!.itemCount == 30 })
        a.findViewById<View>(R.id.ib_back_general_detail).performClick()
        // Leaving returns RESULT_OK with needs_refresh set, so the inbox behind it can reload too.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("needs_refresh", false))
    }
}
