/*
 * Drives AddCustomActionActivity end to end against stubbed replies: picking a type loads its
 * topics, picking a topic loads its recipients, and then the picker dialog, the attachment chooser
 * and the send button shape the multipart aksi/add request. The two top-level helpers turn a
 * recorded request and a recipient list back into plain values for the assertions. The steps must
 * run in this order, since each dropdown fills only after the previous pick's request returns. The
 * final request reflects every earlier edit: a recipient added then one removed, and a duplicate
 * file dropped.
 */
package com.tallavex.genie

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.activities.AddCustomActionActivity
import okhttp3.MultipartReader
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The multipart parts of an aksi/add request: name (or file name) to text. */
fun parts(req: RecordedRequest): Map<String, String> {
    // The boundary is whatever follows "boundary=" in the header; a missing Content-Type makes the
    // !! throw, so the test fails instead of seeing an empty map.
    val boundary = req.getHeader("Content-Type")!!.substringAfter("boundary=")
    val out = LinkedHashMap<String, String>()
    // The body is cloned so reading the parts leaves the recorded buffer unread for any later
    // call.
    MultipartReader(req.body.clone(), boundary).use { r ->
        while (true) {
            val p = r.nextPart() ?: break
            val cd = p.headers["Content-Disposition"]!!
            // A file part is keyed by its file name, any other part by its field name, so nota.pdf
            // lands under "nota.pdf" and the JSON part under "data"; a later part with the same
            // key overwrites the earlier one.
            out[Regex("filename=\"([^\"]+)\"").find(cd)?.groupValues?.get(1) ?: Regex("name=\"([^\"]+)\"").find(cd)!!.groupValues[1]] = p.body.readUtf8()
        }
    }
    return out
}

/**
 * Only rows the RecyclerView has laid out as children are read, in screen order.
 */
fun names(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_name_recipient).text.toString() }

class CustomActionTest : AppTest() {
    /** Taps [text] in the dropdown the field opens on a tap. */
    private fun pick(field: AutoCompleteTextView, text: String) {
        field.performClick()
        // first throws if no adapter item has that text; the popup list is then reached through
        // the private mPopup field, which AutoCompleteTextView does not expose.
        val i = (0 until field.adapter.count).first { field.adapter.getItem(it).toString() == text }
        val lv = ReflectionHelpers.getField<ListPopupWindow>(field, "mPopup").listView!!
        // The popup rows exist only after layout, so the click waits until row i is there.
        assertTrue(waitUntil { lv.getChildAt(i) != null })
        lv.performItemClick(lv.getChildAt(i), i, i.toLong())
    }

    @Test
    fun customActionPicksTypeTopicRecipientsAndSends() {
        loggedIn()
        route("topics") { json(fixture("topics")) }
        route("tentang") { json(fixture("tentang")) }
        route("penerima") { json(fixture("penerima")) }
        route("list_pegawai") { json(fixture("list_pegawai")) }
        route("aksi/add") { json("""{"message":"ok"}""") }
        val a = Robolectric.buildActivity(AddCustomActionActivity::class.java).setup().get()
        val type = a.findViewById<AutoCompleteTextView>(R.id.actv_tipe_komunikasi_add_custom_action)
        val about = a.findViewById<AutoCompleteTextView>(R.id.actv_tentang_add_custom_action)
        val rv = a.findViewById<RecyclerView>(R.id.rv_recipient_add_custom_action)

        // The type list fills asynchronously; waiting for all six entries keeps the pick off a
        // partial adapter.
        assertTrue(waitUntil { type.adapter?.count == 6 })
        pick(type, "Laporan")
        assertTrue(waitUntil { about.adapter?.count == 5 })
        pick(about, "Uang")
        assertTrue(waitUntil { rv.childCount == 1 })
        // another type drops the topic and its recipients
        pick(type, "Pengajuan")
        // Switching type clears the topic field and hides the recipient list at once, before any
        // new reply arrives.
        assertEquals("" to View.GONE, about.text.toString() to rv.visibility)
        // The new type sends a second tentang request; the short settle lets it complete before
        // its query is checked for type id R.
        assertTrue(waitUntil { requestsTo("tentang").size == 2 })
        settle(100)
        assertEquals("R", requestsTo("tentang").last().requestUrl!!.queryParameter("id_tipe_komunikasi"))
        pick(about, "Uang")
        assertTrue(waitUntil { rv.isShown && rv.childCount == 1 })
        assertEquals(listOf("Budi Santoso"), names(rv))
        // The recipients request carries both ids, the type R and the topic U.
        requestsTo("penerima").last().requestUrl!!.let { assertEquals(listOf("R", "U"), listOf(it.queryParameter("id_tipe_komunikasi"), it.queryParameter("id_tentang"))) }

        a.findViewById<View>(R.id.tv_lbl_recipient_add_custom_action).performClick()
        assertTrue(waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        val picker = ShadowDialog.getLatestDialog()
        val list = picker.findViewById<RecyclerView>(R.id.rv_recipient_picker)
        settle(100)
        assertEquals(listOf("Siti Rahmawati", "Dewi Lestari", "Rina Wulandari"), names(list))
        // The query "dew" narrows the picker to one match, which is then tapped.
        picker.findViewById<SearchView>(R.id.sv_recipient).setQuery("dew", false)
        settle(100)
        assertEquals(listOf("Dewi Lestari"), names(list))
        list.getChildAt(0).performClick()
        settle(100)
        // The picked person is appended after the recipient already in the list.
        assertEquals(listOf("Budi Santoso", "Dewi Lestari"), names(rv))
        rv.getChildAt(0).findViewById<View>(R.id.btn_remove_recipient).performClick()
        settle(100)
        assertEquals(listOf("Dewi Lestari"), names(rv))

        // the same file picked twice from the file manager is attached once
        val uri = FileProvider.getUriForFile(a, "com.tallavex.genie.fileprovider", File(a.cacheDir, "nota.pdf").apply { writeText("%PDF nota") })
        // Both rounds tap chooser item 1, which starts an activity for result, and feed back the
        // same content URI with a read grant.
        repeat(2) {
            a.findViewById<View>(R.id.btn_attachment_add_custom_action).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            settle(100)
        }
        assertTrue(waitUntil { snackText(a) == "Lampiran sudah ditambahkan" })
        // The label counts attachments, so "Lampiran (1)" shows the second pick of the same URI
        // was not added.
        assertEquals("Lampiran (1)", a.findViewById<TextView>(R.id.btn_attachment_add_custom_action).text.toString())

        a.findViewById<EditText>(R.id.et_description_add_custom_action).setText("Mohon dana rapat")
        a.findViewById<View>(R.id.btn_send_add_custom_action).performClick()
        assertTrue(waitUntil { a.isFinishing })
        assertTrue(waitUntil { snackText(a) == "Berhasil kirim aksi" })
        val sent = parts(requestsTo("aksi/add").single())
        val data = JSONObject(sent["data"]!!)
        // The removed recipient is absent: kepada holds only the one remaining code.
        assertEquals("""["P004"]""", data.getJSONArray("kepada").toString())
        // In the data JSON the topic id U sits under tentang and the type id R under topic.
        assertEquals(listOf("U", "R", "Mohon dana rapat"), listOf(data["tentang"], data["topic"], data["uraian"]))
        // The file content is found under its file name, the key parts gives file parts.
        assertEquals("%PDF nota", sent["nota.pdf"])
    }
}
