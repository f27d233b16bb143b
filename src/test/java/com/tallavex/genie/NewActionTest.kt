/*
 * Checks the add-action menu opened from MainActivity. It lists a Custom entry followed by the
 * saved templates, which must come out sorted even though the stub serves them in reverse order.
 * Tapping Custom starts AddCustomActionActivity. Tapping a template starts
 * AddTemplateActionActivity with that template as JSON in the data extra.
 */
package com.tallavex.genie

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.tallavex.genie.activities.AddCustomActionActivity
import com.tallavex.genie.activities.AddTemplateActionActivity
import com.tallavex.genie.activities.MainActivity
import com.tallavex.genie.models.AddActionItem
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class NewActionTest : AppTest() {
    @Test
    fun addButtonListsCustomThenTemplatesByIdAndOpensThem() {
        loggedIn()
        route("general/list") { json(fixture("general_list")) }
        val saved = JSONArray(fixture("komunikasi"))
        // The komunikasi fixture is served in reverse, so the ordered menu shows that the screen
        // sorts the templates itself.
        route("komunikasi") { json(JSONArray((saved.length() - 1 downTo 0).map { saved[it] }).toString()) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        fun openMenu(): RecyclerView {
            main.findViewById<android.view.View>(R.id.ib_add_aksi_main).performClick()
            val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvActions)
            // Four rows are expected: Custom plus three templates.
            assertTrue(waitUntil { rv.childCount == 4 })
            return rv
        }

        val rv = openMenu()
        val names = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_name_item_add_action).text.toString() }
        assertEquals(listOf("Custom", "Laporan Kunjungan Outlet", "Pengajuan Pembelian Barang", "Penugasan Jadwal Piket"), names)
        assertEquals("Bearer access-1", requestsTo("komunikasi").last().getHeader("Authorization"))

        rv.getChildAt(0).performClick()
        // Choosing an entry closes the menu dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(AddCustomActionActivity::class.java.name, nextStarted(main)!!.component!!.className)

        // Row 2 is the second template, Pengajuan Pembelian Barang, with id 2.
        openMenu().getChildAt(2).performClick()
        val started = nextStarted(main)!!
        assertEquals(AddTemplateActionActivity::class.java.name, started.component!!.className)
        // Gson reads the extra back into AddActionItem, so its field names must match the JSON the
        // activity writes.
        val item = Gson().fromJson(started.getStringExtra("data"), AddActionItem::class.java)
        assertEquals(listOf(2, "Pengajuan Pembelian Barang", "B", "R", 5), listOf(item.id, item.title, item.idTentang, item.idKomunikasi, item.komunikasi_detail!!.size))
        assertEquals(151, item.komunikasi_detail!![0].kode)
    }
}
