/*
 * Exercises AddTemplateActionActivity's form, which shows one input row per active template field
 * in the template's order, even when the JSON lists them shuffled. Sending is refused while a
 * required field is empty or a list field's item count is out of bounds; otherwise the values are
 * posted to aksi/add, keyed by each field's kode. open sets up the session and routes, starts the
 * activity with the template as its data extra, and waits for the one recipient row. items adds
 * texts to a list row one at a time.
 */
package com.tallavex.genie

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.tallavex.genie.activities.AddTemplateActionActivity
import com.tallavex.genie.models.AddActionItem
import com.tallavex.genie.models.Komunikasi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class TemplateActionTest : AppTest() {
    private fun open(data: String): AddTemplateActionActivity {
        loggedIn()
        route("penerima") { json(fixture("penerima")) }
        route("aksi/add") { json("""{"message":"Aksi terkirim"}""") }
        val a = Robolectric.buildActivity(AddTemplateActionActivity::class.java,
            Intent(app, AddTemplateActionActivity::class.java).putExtra("data", data)).setup().get()
        // Exactly one recipient row shows the penerima answer has arrived before any send is
        // tried.
        assertTrue(waitUntil { a.findViewById<RecyclerView>(R.id.rv_recipient_add_template_action).childCount == 1 })
        return a
    }

    private fun rows(a: AddTemplateActionActivity) = a.findViewById<LinearLayout>(R.id.ll_content_add_template_action).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    /**
     * Each text goes through the row's own field and add button, as a user would add items.
     */
    private fun View.items(vararg items: String) = items.forEach {
        findViewById<EditText>(R.id.et_item).setText(it)
        findViewById<View>(R.id.btn_add).performClick()
    }

    private fun send(a: AddTemplateActionActivity) = a.findViewById<View>(R.id.bt_send_add_template_action).performClick()

    @Test
    fun templateFormRefusesEmptyRequiredFieldThenSendsValuesByKode() {
        // the first template as MainActivity passes it, its fields shuffled and "Jumlah Pengunjung" switched off
        val saved = JSONArray(fixture("komunikasi")).getJSONObject(0)
        val fields = saved.getJSONArray("komunikasi_detail")
        // Reversing proves the form orders fields itself. The new array shares the same
        // JSONObjects, so switching off fields index 3 also affects saved.
        saved.put("komunikasi_detail", JSONArray((fields.length() - 1 downTo 0).map { fields[it] }))
        fields.getJSONObject(3).put("is_aktif", 0)
        val k = Gson().fromJson(saved.toString(), Komunikasi::class.java)
        // The template reaches the activity as Gson JSON of an AddActionItem built from the parsed
        // Komunikasi.
        val a = open(Gson().toJson(AddActionItem(k.kode, k.komunikasi, k.id_tentang, k.id_tipe_komunikasi, k.komunikasi_detail)))

        assertEquals("Laporan Kunjungan Outlet", a.findViewById<TextView>(R.id.tv_komunikasi_add_template_action).text.toString())
        val rows = rows(a)
        // Only five labels appear, because the switched-off field has no row.
        assertEquals(listOf("Uraian Kegiatan", "Tanggal Kunjungan", "Jam Tiba", "Temuan", "Foto Kunjungan"),
            rows.map { it.findViewById<TextView>(R.id.tv_label).text.toString() })

        send(a)
        // Validation reports the first empty required field in display order.
        assertTrue(waitUntil { snackText(a) == "Uraian Kegiatan wajib diisi" })
        listOf("Cek outlet", "2026-12-18", "09:00").forEachIndexed { i, v -> rows[i].findViewById<EditText>(R.id.et).setText(v) }
        send(a)
        assertTrue(waitUntil { snackText(a) == "Temuan wajib diisi" })
        // The short settle gives any stray request time to arrive before checking that none was
        // sent.
        settle(100)
        assertTrue(requestsTo("aksi/add").isEmpty())

        rows[3].items("Pintu rusak", "Stok kosong")
        // Added items show as a numbered list, one per line.
        assertEquals("1. Pintu rusak\n2. Stok kosong", rows[3].findViewById<TextView>(R.id.tv_items).text.toString())
        send(a)
        assertTrue(waitUntil { a.isFinishing })
        assertTrue(waitUntil { snackText(a) == "Aksi terkirim" })
        val data = JSONObject(parts(requestsTo("aksi/add").single())["data"]!!)
        // kode, topic and tentang come from the template, and kepada is the array of chosen
        // recipient codes.
        assertEquals(listOf("1", "L", "G", """["P003"]"""), listOf(data["kode"], data["topic"], data["tentang"], data["kepada"].toString()))
        // Text fields go as strings and the list field as an array; only four entries are sent.
        assertEquals(JSONObject("""{"143":"Cek outlet","144":"2026-12-18","145":"09:00","147":["Pintu rusak","Stok kosong"]}""").toString(),
            data.getJSONObject("detail_values").toString())
    }

    @Test
    fun listFieldKeepsItsMinAndMaxItemsBothInclusiveAndZeroMeansNoLimit() {
        // field is an unclosed object head, so each entry below supplies its remaining keys and
        // closing brace.
        val field = """{"kode_komunikasi":9,"id_jenis_isian":10,"is_aktif":1,"id_tahap_isian":"A""""
        val a = open("""{"id":9,"title":"Cek","idTentang":"G","idKomunikasi":"L","komunikasi_detail":[
            $field,"kode":91,"urutan":1,"isian":"Temuan","is_wajib":1,"min_item":2,"max_item":2},
            $field,"kode":92,"urutan":2,"isian":"Saran","is_wajib":0,"min_item":0,"max_item":0}]}""")
        // Temuan has both bounds at 2, and Saran's zeros set no minimum or maximum.
        val (temuan, saran) = rows(a)
        temuan.items("a")
        send(a)
        assertTrue(waitUntil { snackText(a) == "Temuan minimal 2 item" })
        temuan.items("b", "c")
        send(a)
        // Three items exceed max_item 2, while exactly two pass below, so both bounds are
        // inclusive.
        assertTrue(waitUntil { snackText(a) == "Temuan maksimal 2 item" })
        settle(100)
        assertTrue(requestsTo("aksi/add").isEmpty())

        // Clearing empties Temuan's list before exactly two items are added again.
        temuan.findViewById<View>(R.id.btn_clear).performClick()
        temuan.items("x", "y")
        // Four items on a field whose max_item is 0 are accepted.
        saran.items("1", "2", "3", "4")
        send(a)
        assertTrue(waitUntil { a.isFinishing })
        assertEquals("""{"91":["x","y"],"92":["1","2","3","4"]}""",
            JSONObject(parts(requestsTo("aksi/add").single())["data"]!!).getJSONObject("detail_values").toString())
    }
}
