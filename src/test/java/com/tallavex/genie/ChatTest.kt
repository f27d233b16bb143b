/*
 * Robolectric tests of the chat screen GeneralSubDetailActivity, run against the MockWebServer
 * routes set up in AppTest. Each test registers answers for the paths it needs and opens the
 * screen, either with a detail item as JSON or with notification ids. It then waits for the list
 * to fill and checks the bubbles and the requests the app sent. Together the tests cover paging,
 * marking read, posting a reply, downloading attachments and loading by ids.
 */
package com.tallavex.genie

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.activities.AttachmentPreviewActivity
import com.tallavex.genie.activities.GeneralSubDetailActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog

/**
 * A very tall screen, so every bubble is laid out. findViewHolderForAdapterPosition gives null for
 * rows that are not laid out, and bubble would then fail.
 */
@Config(qualifiers = "w400dp-h3000dp")
class ChatTest : AppTest() {
    /**
     * The items array of the saved thread answer, parsed again on each access.
     */
    private val saved get() = JSONObject(fixture("inbox_thread")).getJSONArray("items")
    /**
     * Wraps items in the paged answer shape: page 1 with has_more false unless told otherwise.
     */
    private fun page(items: JSONArray, page: Int = 1, more: Boolean = false) = json("""{"items":$items,"meta":{"page":$page,"has_more":$more}}""")
    /**
     * Builds one REAKSI item. message is pasted in as raw JSON, so callers pass an object literal,
     * such as one holding uraian.
     */
    private fun msg(id: String, from: String, message: String) =
        JSONObject("""{"id":"$id","sender_kode":"$from","sender":{"nama":"N$from"},"message":$message,"waktu_buat":"2026-12-17 20:00:00","tipe":"REAKSI"}""")

    /** The chat opened from the detail for the unread reaction 2 of Siti (P002). */
    private fun openChat(): GeneralSubDetailActivity {
        loggedIn()
        // The first detail item is passed as the data extra, with P002 as the counterpart.
        val data = JSONObject(fixture("inbox_detail")).getJSONArray("items")[0].toString()
        val i = Intent(app, GeneralSubDetailActivity::class.java).putExtra("data", data).putExtra("counterpart", "P002")
        return Robolectric.buildActivity(GeneralSubDetailActivity::class.java, i).setup().get()
    }

    private fun bubble(a: Activity, i: Int) = a.findViewById<RecyclerView>(R.id.rv_inbox_sub_detail).findViewHolderForAdapterPosition(i)!!.itemView
    private fun count(a: Activity) = a.findViewById<RecyclerView>(R.id.rv_inbox_sub_detail).adapter!!.itemCount
    /**
     * Gives one string per child of the group, its texts joined by =, such as a label and its
     * value.
     */
    private fun rows(v: View, id: Int) = v.findViewById<ViewGroup>(id).let { g ->
        (0 until g.childCount).map { g.getChildAt(it).run { texts(this).joinToString("=") } }
    }

    @Test
    fun threadShowsBubblesDetailsChipsLoadsOlderAndMarksReadAfterLoad() {
        // The page 2 answer waits on this latch, so the first check sees three bubbles and two
        // requests while page 2 is still pending. countDown then releases it.
        val older = CountDownLatch(1) // the older page answers once the screen is up (setup() moves the clock)
        route("inbox/thread") { r ->
            if (r.requestUrl!!.queryParameter("page") == "1") page(saved, more = true)
            else page(JSONArray().put(msg("AKSI-0", "P002", """{"uraian":"Pesan lama"}""")), 2).also { older.await(5, TimeUnit.SECONDS) }
        }
        route("inbox/readed") { json("""{"message":"Sudah dibaca"}""") }
        val a = openChat()
        // Scrolling far up reaches the top, which asks for the next, older page.
        a.findViewById<RecyclerView>(R.id.rv_inbox_sub_detail).scrollBy(0, -100_000)
        assertTrue(waitUntil { count(a) == 3 && requestsTo("inbox/thread").size == 2 })
        older.countDown()
        assertTrue(waitUntil { count(a) == 4 })
        val asked = requestsTo("inbox/thread").map { it.requestUrl!! }
        assertEquals(listOf("1", "2"), asked.map { it.queryParameter("page") })
        // Both pages carry the same counterpart, action id and page size of 30.
        assertTrue(asked.all { listOf("counterpart_kode", "aksi_id", "per_page").map(it::queryParameter) == listOf("P002", "1", "30") })
        assertEquals(listOf("Siti Rahmawati", "Supervisor Operasional - Cabang Bandung", "Kunjungan rutin dan pengecekan display"),
            listOf(R.id.tv_name_inbox_sub_detail, R.id.tv_jobdesk_inbox_sub_detail, R.id.tv_description_inbox_sub_detail).map { a.findViewById<TextView>(it).text.toString() })
        // Oldest at the top: the older page, Siti's action, my reaction (right), Siti's reaction with its picture.
        assertEquals(listOf(true, true, false, true), (0..3).map { bubble(a, it).findViewById<View>(R.id.tv_header_item_chat_left) != null })
        assertEquals("Pesan lama", bubble(a, 0).findViewById<TextView>(R.id.tv_message_item_chat_left).text.toString())
        val action = bubble(a, 1)
        assertTrue(action.findViewById<TextView>(R.id.tv_header_item_chat_left).text.startsWith("Siti Rahmawati"))
        assertEquals("Laporan kunjungan Cabang Bandung\nLampiran: 1 file", action.findViewById<TextView>(R.id.tv_message_item_chat_left).text.toString())
        assertEquals(listOf("Uraian Kegiatan=Kunjungan rutin dan pengecekan display", "Tanggal Kunjungan=2025-01-14", "Jam Tiba=09:30",
            "Jumlah Pengunjung=120", "Temuan=Rak minuman kosong\nLampu gudang mati", "Foto Kunjungan=display.png"), rows(action, R.id.ll_detail_item_chat_left))
        assertTrue(rows(action, R.id.ll_attachments_item_chat_left).single().endsWith("display.png"))
        assertEquals("Terima kasih, temuan rak kosong segera ditindaklanjuti.", bubble(a, 2).findViewById<TextView>(R.id.tv_message_item_chat_right).text.toString())
        assertTrue(rows(bubble(a, 3), R.id.ll_attachments_item_chat_left).single().endsWith("rak_terisi.png"))

        // Marked read 1.2 s after the last page (the fake clock), not at 0.8 s; the caller is then told to refresh.
        val main = shadowOf(Looper.getMainLooper())
        main.idleFor(Duration.ofMillis(800)); settle(500)
        assertTrue(requestsTo("inbox/readed").isEmpty())
        main.idleFor(Duration.ofMillis(400))
        assertTrue(waitUntil { shadowOf(a).resultCode == Activity.RESULT_OK })
        // The read call names reaction 2 and its type.
        assertEquals(listOf("2", "REAKSI"), requestsTo("inbox/readed").single().requestUrl!!.let { u -> listOf(u.queryParameter("aksi_reaksi_id"), u.queryParameter("tipe")) })
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("needs_refresh", false))
    }

    @Test
    fun replyPostsReaksiShowsReturnedThreadAndClearsField() {
        // Page 2 is empty here, so after the first load the list holds three bubbles.
        route("inbox/thread") { r -> if (r.requestUrl!!.queryParameter("page") == "1") page(saved, more = true) else page(JSONArray(), 2) }
        val mine = msg("REAKSI-3", "P001", """{"uraian":"Siap"}""")
        // The add answer returns a full page 1: the new message first, then the three saved items,
        // with more pages to come.
        route("reaksi/add") { json("""{"message":"ok","reaksi_id":3,"thread":{"items":${JSONArray(listOf(mine) + (0 until 3).map { saved[it] })},"meta":{"page":1,"has_more":true}}}""") }
        val a = openChat()
        val rv = a.findViewById<RecyclerView>(R.id.rv_inbox_sub_detail)
        rv.scrollBy(0, -100_000)
        assertTrue(waitUntil { count(a) == 3 && requestsTo("inbox/thread").size == 2 })
        val field = a.findViewById<EditText>(R.id.tiet_message_inbox_sub_detail)
        val mic = a.findViewById<ImageView>(R.id.ib_mic_inbox_sub_detail)
        // The button's description tracks the field: mic while it is empty, send once it has text.
        assertEquals("mic", mic.contentDescription)
        field.setText("Siap")
        assertEquals("send", mic.contentDescription)
        mic.performClick()
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // A type must be chosen in the send dialog before the positive button posts.
        dialog.findViewById<AutoCompleteTextView>(R.id.actv_type_dialog_send_type)!!.setText("Laporan", false)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { count(a) == 4 })
        val post = requestsTo("reaksi/add").single()
        assertEquals("Bearer access-1", post.getHeader("Authorization"))
        // The first multipart part must be named data and hold exactly this JSON, so both key
        // order and values matter.
        val data = MultipartReader(post.body, post.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!).nextPart()!!
        assertTrue(data.headers["Content-Disposition"]!!.contains("name=\"data\""))
        assertEquals("""{"aksi_id":1,"jenis_reaksi":"R","reaksi_id":2,"tentang":"G","topic":"L","uraian":"Siap"}""", data.body.readUtf8())
        assertEquals("Siap", bubble(a, 3).findViewById<TextView>(R.id.tv_message_item_chat_right).text.toString())
        // After sending, the field is empty again, the button is back to mic and the dialog is
        // closed.
        assertEquals("" to "mic", field.text.toString() to mic.contentDescription)
        assertTrue(!dialog.isShowing)
        // The returned thread is page 1 again: older pages load anew.
        rv.scrollBy(0, -100_000)
        // Page 2 is asked for a second time after the reply replaced the list.
        assertTrue(waitUntil { requestsTo("inbox/thread").map { it.requestUrl!!.queryParameter("page") } == listOf("1", "2", "2") })
    }

    @Test
    fun chipDownloadsWithTokenImagePreviewsOtherFileGoesToChooser() {
        // As on a phone, only real image data decodes (the native decoder here cannot open files under Java 17's module rules).
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // A real 4x4 PNG, so it decodes even with invalid image data not allowed.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val server = Api.url("/").toHttpUrl()
        // The same MockWebServer under the other loopback name, which counts as a different
        // origin.
        val elsewhere = server.newBuilder().host(if (server.host == "localhost") "127.0.0.1" else "localhost").build()
        // Routes outside /api are set on the map directly, because route adds the /api prefix.
        synchronized(Api.routes) {
            Api.routes["/uploads/reaksi/2/rak_terisi.png"] = { MockResponse().setBody(Buffer().write(png)) }
            Api.routes["/uploads/laporan.pdf"] = { MockResponse().setBody("%PDF-1.4 laporan") }
            Api.routes["/api/uploads/catatan.pdf"] = { MockResponse().setBody("%PDF-1.4 catatan") }
        }
        // One absolute link on the other origin and one bare file name.
        val doc = msg("REAKSI-4", "P002", """{"uraian":"Dokumen","aksi_komunikasi_lampiran":["${elsewhere.resolve("/uploads/laporan.pdf")}","catatan.pdf"]}""")
        // The new message is listed first, so it shows as the newest bubble at position 3, and the
        // reaction with rak_terisi.png moves to position 2.
        route("inbox/thread") { page(JSONArray(listOf(doc) + (0 until 3).map { saved[it] })) }
        // Robolectric's MIME map needs pdf registered for the type lookup.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val a = openChat()
        assertTrue(waitUntil { count(a) == 4 })
        fun chip(i: Int) = bubble(a, i).findViewById<ViewGroup>(R.id.ll_attachments_item_chat_left).getChildAt(0)
        var next: Intent? = null

        chip(2).performClick()
        assertTrue(waitUntil { next = nextStarted(a); next != null })
        // The image request on the API's origin carries the token, and the downloaded bytes reach
        // the preview as a local file.
        assertEquals("Bearer access-1", Api.requests.single { it.path == "/uploads/reaksi/2/rak_terisi.png" }.getHeader("Authorization"))
        assertEquals(AttachmentPreviewActivity::class.java.name, next!!.component!!.className)
        assertArrayEquals(png, File(next!!.getStringExtra("local_path")!!).readBytes())
        val preview = Robolectric.buildActivity(AttachmentPreviewActivity::class.java, next).setup().get()
        assertEquals("rak_terisi.png", preview.findViewById<TextView>(R.id.tv_title_attachment_preview).text.toString())
        assertTrue(waitUntil { preview.findViewById<ImageView>(R.id.iv_attachment_preview).drawable != null })

        // Another origin gets no token; a file that is no image goes through the FileProvider to a chooser for ACTION_VIEW.
        chip(3).performClick()
        assertTrue(waitUntil { next = nextStarted(a); next != null })
        // For the other origin, the Authorization value must be empty.
        assertEquals("", Api.requests.single { it.path == "/uploads/laporan.pdf" }.getHeader("Authorization"))
        assertEquals(Intent.ACTION_CHOOSER, next!!.action)
        val view = next!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The file is shared through the app's FileProvider from its cache folder, with the PDF
        // type and read permission.
        assertEquals(listOf(Intent.ACTION_VIEW, "content://com.tallavex.genie.fileprovider/cache/laporan.pdf", "application/pdf"), listOf(view.action, view.data.toString(), view.type))
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("%PDF-1.4 laporan", File(app.cacheDir, "laporan.pdf").readText())

        // A relative path is an upload of the API's own server: joined with one slash, sent with the token.
        bubble(a, 3).findViewById<ViewGroup>(R.id.ll_attachments_item_chat_left).getChildAt(1).performClick()
        assertTrue(waitUntil { nextStarted(a) != null })
        assertEquals("Bearer access-1", Api.requests.single { it.path == "/api/uploads/catatan.pdf" }.getHeader("Authorization"))
    }

    @Test
    fun chatFromNotificationLoadsTheThreadByItsIds() {
        loggedIn()
        route("inbox/thread") { json(fixture("inbox_thread")) }
        // Opened as from a notification: only the aksi_id and counterpart_kode extras are given,
        // with no data item.
        val i = Intent(app, GeneralSubDetailActivity::class.java).putExtra("aksi_id", "1").putExtra("counterpart_kode", "P002")
        val a = Robolectric.buildActivity(GeneralSubDetailActivity::class.java, i).setup().get()
        // The whole saved thread is shown after a single request.
        assertTrue(waitUntil { count(a) == saved.length() })
        requestsTo("inbox/thread").single().requestUrl!!.let { u ->
            assertEquals(listOf("1", "P002"), listOf(u.queryParameter("aksi_id"), u.queryParameter("counterpart_kode")))
        }
        assertEquals("Siti Rahmawati", a.findViewById<TextView>(R.id.tv_name_inbox_sub_detail).text.toString())
    }
}
