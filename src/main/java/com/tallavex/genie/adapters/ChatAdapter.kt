/*
 * Feeds a RecyclerView of chat messages, choosing a right or left bubble layout from each item's
 * isMine flag. Each bubble is bound with rendered text, time, a list of labelled detail fields and
 * tappable attachment chips, all read from the message's JSON. A detail value is looked up first
 * in detail_values by kode, then in message-level aksi_komunikasi_* fields chosen by the field's
 * jenis number. Tapping a chip downloads the file on a worker thread and opens it either in
 * AttachmentPreviewActivity or through an external viewer.
 */
package com.tallavex.genie.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.R
import com.tallavex.genie.activities.AttachmentPreviewActivity
import com.tallavex.genie.helpers.AttachmentDownloader
import com.tallavex.genie.helpers.AttachmentExtractor
import com.tallavex.genie.helpers.ChatMessageRenderer
import com.tallavex.genie.helpers.Preferences
import com.tallavex.genie.models.ChatItem
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The only state is the item list; both view holders are inner classes so they can call the
 * private binding helpers below.
 */
class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list owned by the adapter; submitList and prepend copy elements in, so later changes
     * to a caller's list do not reach it.
     */
    private val items = mutableListOf<ChatItem>()

    companion object {
        // View types returned by getItemViewType; VT_RIGHT selects item_chat_right and any other
        // value falls through to the left layout.
        private const val VT_LEFT = 1
        private const val VT_RIGHT = 2

        // konstanta jenis isian
        const val JENIS_TEKS = 0
        // Matched against a detail field's jenis id in readTypedSingle and readFromDetailValues; a
        // missing jenis id resolves to 0, which is JENIS_TEKS.
        const val JENIS_WAKTU = 1
        const val JENIS_TANGGAL = 2
        const val JENIS_JAM = 3
        const val JENIS_ANGKA = 4
        const val JENIS_PECAHAN = 5
        const val JENIS_STRING = 6
        const val JENIS_LIST = 10
        const val JENIS_LAMPIRAN = 11
    }

    /**
     * Full replacement; notifyDataSetChanged rebinds every row and skips item animations.
     */
    fun submitList(newItems: List<ChatItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Reports only the inserted range, so rows already shown keep their views and just shift down.
     * Example: with 20 rows and 10 prepended, the new rows take positions 0..9 and the old row 0
     * moves to 10.
     */
    fun prepend(oldItems: List<ChatItem>) {
        if (oldItems.isEmpty()) return
        items.addAll(0, oldItems)
        notifyItemRangeInserted(0, oldItems.size)
    }

    /**
     * Returns the id at list index 0, not the id of the row on screen; null when the list is
     * empty.
     */
    fun getFirstVisibleId(): String? {
        return items.firstOrNull()?.id
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position].isMine) VT_RIGHT else VT_LEFT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return if (viewType == VT_RIGHT) {
            RightVH(inf.inflate(R.layout.item_chat_right, parent, false))
        } else {
            LeftVH(inf.inflate(R.layout.item_chat_left, parent, false))
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Any other holder type is left unbound; only the two classes created in onCreateViewHolder
     * are handled.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is LeftVH -> holder.bind(item)
            is RightVH -> holder.bind(item)
        }
    }

    // =========================
    // Helpers
    // =========================

    private data class DetailField(val label: String, val value: String)

    /**
     * Tries the keys in order and returns the first that resolves, through a dotted path, to an
     * array; keys that resolve to non-arrays are skipped. Example: if only a top-level
     * komunikasi_detail exists, "komunikasi.komunikasi_detail" fails and the second key wins.
     */
    private fun arrayFrom(msg: JsonObject, vararg keys: String): JsonArray? {
        for (k in keys) {
            val el = getNested(msg, k) ?: continue
            if (el.isJsonArray) return el.asJsonArray
        }
        return null
    }

    /**
     * Same as arrayFrom, but each key is read as a plain top-level member with no dot splitting.
     */
    private fun firstArray(msg: JsonObject, vararg keys: String): JsonArray? {
        for (k in keys) {
            val el = msg.get(k) ?: continue
            if (el.isJsonArray) return el.asJsonArray
        }
        return null
    }

    /**
     * Stops at the first key present, even if its value is JSON null or an object, so later keys
     * are not tried; a JSON null yields "". Null is returned only when none of the keys exist.
     */
    private fun firstString(o: JsonObject, vararg keys: String): String? {
        for (k in keys) {
            val el = o.get(k) ?: continue
            return asStringSafe(el)
        }
        return null
    }

    /**
     * Descends one object level per dot-separated part and returns null as soon as a level is not
     * an object or lacks the key. Example: "a.b" on {"a":{"b":1}} yields 1, but on {"a":[1]} it
     * yields null.
     */
    private fun getNested(obj: JsonObject, path: String): JsonElement? {
        val parts = path.split(".")
        var cur: JsonElement = obj
        for (p in parts) {
            if (!cur.isJsonObject) return null
            val o = cur.asJsonObject
            if (!o.has(p)) return null
            cur = o.get(p)
        }
        return cur
    }

    /**
     * Never throws: JSON null becomes "", primitives give their string form, and arrays and
     * objects give their JSON text.
     */
    private fun asStringSafe(el: JsonElement): String {
        return try {
            if (el.isJsonNull) "" else if (el.isJsonPrimitive) el.asString else el.toString()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Unlike asStringSafe, this returns null for missing or JSON-null input, so callers can chain
     * ?: to the next source. Arrays are flattened recursively with one element per line, and null
     * elements become empty lines.
     */
    private fun asStringNullable(el: JsonElement?): String? {
        if (el == null || el.isJsonNull) return null
        return try {
            when {
                el.isJsonPrimitive -> el.asString
                el.isJsonArray -> el.asJsonArray.joinToString("\n") { asStringNullable(it) ?: "" }
                el.isJsonObject -> {
                    // kalau object, biasanya {"nilai": ...} atau struktur lain
                    val o = el.asJsonObject
                    // Every key is looked up, but the first non-null hit in this list order wins;
                    // for example {"value":"x","nilai":"y"} gives "y".
                    val nilai = listOf("nilai", "value", "teks", "string", "uraian", "")
                        .mapNotNull { k -> o.get(k)?.takeIf { !it.isJsonNull } }
                        .firstOrNull()

                    // An object with none of these keys is shown as its raw JSON text rather than
                    // null.
                    nilai?.let { asStringNullable(it) } ?: o.toString()
                }
                else -> el.toString()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A numeric string such as "426" parses to 426 through Gson, while non-numeric text throws
     * inside asInt and becomes null; arrays and objects also give null.
     */
    private fun asIntSafe(el: JsonElement): Int? {
        return try {
            if (el.isJsonNull) null else if (el.isJsonPrimitive) el.asInt else null
        } catch (_: Exception) {
            null
        }
    }

    // =========================
    // Lampiran (Attachments)
    // =========================

    private fun fallbackExtractAttachments(msg: JsonObject?): List<SimpleAtt> {
        // Third and last attachment source; bindAttachments calls it only when the other two
        // sources found nothing.
        if (msg == null) return emptyList()

        val a = firstArray(
            msg,
            "attachments", "lampiran", "files", "berkas"
        ) ?: return emptyList()

        val out = mutableListOf<SimpleAtt>()
        for (i in 0 until a.size()) {
            val el = a[i]
            if (!el.isJsonObject) continue
            val o = el.asJsonObject

            // Entries without a non-blank url are dropped, and a missing name falls back to the
            // literal "Attachment".
            val url = firstString(o, "url", "file_url", "path").orEmpty()
            val fileName = firstString(o, "fileName", "filename", "name", "nama_file") ?: "Attachment"

            if (url.isNotBlank()) out.add(SimpleAtt(url = url, fileName = fileName))
        }
        return out
    }

    /**
     * Sumber lampiran bisa berupa:
     * 1) aksi_komunikasi_lampiran: { nilai: [url1,url2,...] }
     * 2) aksi_komunikasi_lampiran: [url1,url2,...]
     * 3) aksi_komunikasi_lampiran: [{isian/url/path: "url"}]
     */
    private fun extractAksiKomunikasiLampiran(msg: JsonObject?): List<SimpleAtt> {
        if (msg == null) return emptyList()
        // A missing field means this source contributes nothing; the three accepted shapes are
        // listed above.
        val el = msg.get("aksi_komunikasi_lampiran") ?: return emptyList()

        // Local helper so every branch trims entries and rejects blank ones in the same way.
        fun pushUrl(urls: MutableList<String>, u: String) {
            val trimmed = u.trim()
            if (trimmed.isBlank()) return
            urls.add(trimmed)
        }

        val urls = mutableListOf<String>()

        // If parsing fails partway, the URLs collected before the error are still returned.
        try {
            when {
                // case: { nilai: [...] } atau { nilai: "url" }
                el.isJsonObject -> {
                    val o = el.asJsonObject
                    val nilai = o.get("nilai")
                    if (nilai != null) {
                        if (nilai.isJsonArray) {
                            val a = nilai.asJsonArray
                            for (i in 0 until a.size()) pushUrl(urls, asStringSafe(a[i]))
                        } else if (nilai.isJsonPrimitive) {
                            pushUrl(urls, nilai.asString)
                        }
                    } else {
                        // fallback: ambil semua array strings di object
                        o.entrySet().forEach { (_, v) ->
                            if (v.isJsonArray) {
                                val a = v.asJsonArray
                                for (i in 0 until a.size()) pushUrl(urls, asStringSafe(a[i]))
                            }
                        }
                    }
                }

                // case: direct array
                el.isJsonArray -> {
                    val a = el.asJsonArray
                    for (i in 0 until a.size()) {
                        val x = a[i]
                        if (x.isJsonPrimitive) {
                            pushUrl(urls, x.asString)
                        } else if (x.isJsonObject) {
                            val o = x.asJsonObject
                            val maybeUrl = firstString(o, "isian", "url", "path").orEmpty()
                            if (maybeUrl.isNotBlank()) pushUrl(urls, maybeUrl)
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // ignore
        }

        // Duplicate URLs are removed while keeping first-occurrence order, so a URL listed twice
        // yields one chip; each display name is derived from its URL.
        val distinct = urls.distinct()
        return distinct.map {
            SimpleAtt(
                url = it,
                fileName = fileNameFromUrl(it),
                label = "Lampiran"
            )
        }
    }

    /**
     * The chip row is rebuilt from scratch on every bind because the container belongs to a
     * recycled view and may still hold chips from another message.
     */
    private fun bindAttachments(container: LinearLayout, msg: JsonObject?) {
        container.removeAllViews()

        val atts = AttachmentExtractor.extractAll(msg)
            .map { SimpleAtt(it.url, it.fileName, it.label) } // konversi ke model lokal ChatAdapter

        // Sumber 2: aksi_komunikasi_lampiran
        val fromAksi = extractAksiKomunikasiLampiran(msg)

        // Sumber 3: fallback attachments (kalau sumber 1 dan 2 kosong)
        val fromFallback = if (atts.isEmpty() && fromAksi.isEmpty()) {
            fallbackExtractAttachments(msg)
        } else emptyList()

        // Chip order follows source order: AttachmentExtractor results first, then
        // aksi_komunikasi_lampiran, then the fallback.
        val merged = buildList {
            addAll(atts)
            addAll(fromAksi)
            addAll(fromFallback)
        }

        // GONE rather than INVISIBLE, so an empty container takes no space in the bubble.
        if (merged.isEmpty()) {
            container.visibility = View.GONE
            return
        }

        container.visibility = View.VISIBLE
        val inf = LayoutInflater.from(container.context)

        merged.forEach { a ->
            val v = inf.inflate(R.layout.item_attachment_chip, container, false)

            val tvName = v.findViewById<TextView>(R.id.tv_name_attachment_chip)
            val btnRemove = v.findViewById<ImageButton>(R.id.ib_remove_attachment_chip)

            // The chip layout's remove button has no role in a chat bubble, so it is hidden.
            btnRemove.visibility = View.GONE
            // Label and name are joined with one space, giving for example "Lampiran report.pdf".
            tvName.text = "${a.label} ${a.fileName}"

            v.setOnClickListener {
                openProtectedAttachment(container.context, a.url, a.fileName)
            }

            container.addView(v)
        }
    }

    /**
     * Drops the query and fragment, then keeps the text after the last slash; with no slash the
     * whole cleaned string is returned. Example: "docs/report.pdf?v=2#p" becomes "report.pdf".
     */
    private fun fileNameFromUrl(url: String): String {
        val clean = url.substringBefore("?").substringBefore("#")
        return clean.substringAfterLast("/", clean)
    }

    /**
     * A stored access token is required before anything else happens; if it is blank, a toast is
     * shown and no thread is started.
     */
    private fun openProtectedAttachment(ctx: Context, url: String, fileName: String) {
        val token = Preferences.getAccessToken(ctx).orEmpty()
        if (token.isBlank()) {
            Toast.makeText(ctx, "Token kosong. Tidak bisa buka lampiran.", Toast.LENGTH_LONG).show()
            return
        }

        Toast.makeText(ctx, "Membuka lampiran...", Toast.LENGTH_SHORT).show()

        val rawUrl = Preferences.apiUrl
        // Relative paths are resolved under the API base's uploads directory. Example: an apiUrl
        // ending in "/" and url "/img/a.png" give the base without its trailing slash plus
        // "/uploads/img/a.png", and trimming both sides avoids a doubled slash.
        val fixedUrl = if (url.startsWith("http", ignoreCase = true)) {
            url
        } else {
            val base = rawUrl.trimEnd('/') + "/uploads/"
            base + url.trimStart('/')
        }

        // Network and file I/O are not allowed on the main thread, so the download runs on a plain
        // background thread.
        thread {
            try {
                val token = Preferences.getAccessToken(ctx)!!
                // The token is passed to the downloader only when the file is on the same scheme,
                // host and port as the API base; any other host receives an empty token.
                val authToken = if (isSameOrigin(fixedUrl, rawUrl)) token else ""
                val file = AttachmentDownloader.downloadToCache(
                    ctx,
                    fixedUrl,
                    fileName,
                    authToken
                )

                // runOnUiThread moves the activity start back to the main thread.
                val activity = ctx as? Activity
                if (activity != null) {
                    activity.runOnUiThread { openDownloadedFile(ctx, file, fileName) }
                } else {
                    // fallback kalau ctx bukan activity
                    openDownloadedFile(ctx, file, fileName, forceNewTask = true)
                }
            } catch (e: Exception) {
                // Failures from the token lookup, the download or the opening step all land here,
                // and the exception message is shown when there is one.
                val activity = ctx as? Activity
                if (activity != null) {
                    activity.runOnUiThread {
                        Toast.makeText(ctx, e.message ?: "Gagal buka lampiran", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(ctx, e.message ?: "Gagal buka lampiran", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Uri.getPort returns -1 when no port is written, so an explicit port on only one side counts
     * as a different origin. Scheme and host are compared case-insensitively.
     */
    private fun isSameOrigin(url: String, base: String): Boolean {
        val u = Uri.parse(url)
        val b = Uri.parse(base)
        return u.scheme.equals(b.scheme, ignoreCase = true) &&
            u.host.equals(b.host, ignoreCase = true) &&
            u.port == b.port
    }

    /**
     * The viewer is chosen by content, not by name: a file BitmapFactory can decode opens in the
     * in-app preview, and anything else goes to an external app.
     */
    private fun openDownloadedFile(
        ctx: Context,
        file: File,
        fileName: String,
        forceNewTask: Boolean = false
    ) {
        // decodeFile returns null for non-image data, and catching Throwable also sends the file
        // to the external viewer if decoding raises an error such as running out of memory.
        val isImage = try {
            BitmapFactory.decodeFile(file.absolutePath) != null
        } catch (_: Throwable) {
            false
        }

        if (isImage) {
            val i = Intent(ctx, AttachmentPreviewActivity::class.java).apply {
                putExtra("local_path", file.absolutePath)
                // A blank display name falls back to the cached file's own name.
                putExtra("title", fileName.ifBlank { file.name })
                // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context
                // that is not an Activity.
                if (forceNewTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(i)
        } else {
            openLocalFile(ctx, file, fileName, forceNewTask)
        }
    }

    /**
     * The authority is packageName plus ".fileprovider"; it must match a declared provider whose
     * paths cover the file's directory, otherwise getUriForFile throws.
     */
    private fun openLocalFile(ctx: Context, file: File, fileName: String, forceNewTask: Boolean) {
        val uri = FileProvider.getUriForFile(
            ctx,
            ctx.packageName + ".fileprovider",
            file
        )

        val mime = guessMime(fileName)

        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            // Grants the receiving app temporary read access to the content URI; without it the
            // viewer cannot read the file.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (forceNewTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // A chooser is shown even when only one app handles the type.
        ctx.startActivity(Intent.createChooser(i, "Buka lampiran"))
    }

    /**
     * Uses the lowercased text after the last dot, so "Report.PDF" gives "pdf". Names with no dot
     * or an unknown extension fall back to application/octet-stream.
     */
    private fun guessMime(fileName: String): String {
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.getDefault())
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    // =========================
    // 3) Komunikasi Detail (dynamic fields)
    // =========================

    private fun bindKomunikasiDetail(container: LinearLayout, msg: JsonObject?) {
        // Cleared on every bind for the same reason as the attachment container: the view is
        // recycled.
        container.removeAllViews()
        if (msg == null) {
            container.visibility = View.GONE
            return
        }

        val details = extractKomunikasiDetailFields(msg)
        if (details.isEmpty()) {
            container.visibility = View.GONE
            return
        }

        container.visibility = View.VISIBLE
        val inf = LayoutInflater.from(container.context)

        details.forEach { d ->
            val row = inf.inflate(R.layout.item_komunikasi_detail_row, container, false)

            val tvLabel = row.findViewById<TextView>(R.id.tv_label)
            val tvValue = row.findViewById<TextView>(R.id.tv_value)

            tvLabel.text = d.label
            tvValue.text = d.value.ifBlank { "-" }

            container.addView(row)
        }
    }

    /**
     * Mapping field:
     * komunikasi.komunikasi_detail[] => { isian, kode / kode_komunikasi_detail, jenis_isian / id_jenis_isian }
     *
     * Value diambil dengan prioritas:
     * 1) detail_values[kode]
     * 2) fallback berdasarkan jenis isian ke field messages:
     *    - aksi_komunikasi_teks/string/pecahan/angka/jam/tanggal/waktu
     *    - aksi_komunikasi_list
     *    - aksi_komunikasi_lampiran (untuk jenis lampiran)
     */
    private fun extractKomunikasiDetailFields(msg: JsonObject): List<DetailField> {
        // The detail array may be nested under komunikasi, sit at top level, or be nested under
        // aksi.komunikasi; the first of these that is an array is used.
        val detailArr = arrayFrom(
            msg,
            "komunikasi.komunikasi_detail",
            "komunikasi_detail",
            "aksi.komunikasi.komunikasi_detail"
        ) ?: return emptyList()

        val out = mutableListOf<DetailField>()

        for (i in 0 until detailArr.size()) {
            val d = detailArr[i]
            if (!d.isJsonObject) continue
            val dobj = d.asJsonObject

            // A missing or blank label is shown as "Field".
            val isian = asStringSafe(dobj.get("isian")).ifBlank { "Field" }

            // kode detail bisa namanya "kode" atau "kode_komunikasi_detail"
            val kode = dobj.get("kode")?.let { asIntSafe(it) }
                ?: dobj.get("kode_komunikasi_detail")?.let { asIntSafe(it) }
                ?: continue

            // jenis isian bisa jadi object seperti: "jenis_isian": {"": 5}
            val jenisObj = dobj.get("jenis_isian")?.takeIf { it.isJsonObject }?.asJsonObject
            // The jenis_isian object form described above is tried first, then id_jenis_isian;
            // with neither, jenisId is 0 and the field is read as text.
            val jenisId = jenisObj?.get("")?.let { asIntSafe(it) }
                ?: dobj.get("id_jenis_isian")?.let { asIntSafe(it) }
                ?: 0

            // ✅ 1) Prioritas: detail_values[kode]
            var valueStr = readFromDetailValues(msg, kode, jenisId)

            // ✅ 2) Fallback: baca dari field message berdasarkan jenis
            if (valueStr == null) {
                // The fallback reads message-level fields chosen by jenis only, not by kode.
                valueStr = readTypedSingle(msg, jenisId)
            }

            // Fields that are still blank after both lookups are left out, so only filled-in
            // fields are listed. Example: kode 426, jenis 0 and detail_values {"426":" ok "} give
            // the row isian / "ok" after trimming.
            valueStr = valueStr.orEmpty()
            if (valueStr.isNotBlank()) {
                out.add(DetailField(label = isian, value = valueStr.trim()))
            }
        }

        return out
    }

    /**
     * Reads msg[key].nilai and returns null when the key is missing or is not an object, so a bare
     * primitive stored under the key is ignored.
     */
    private fun nilaiOf(msg: JsonObject, key: String): JsonElement? {
        val el = msg.get(key) ?: return null
        if (!el.isJsonObject) return null
        return el.asJsonObject.get("nilai")
    }

    /**
     * Returns null for any jenis not listed here. Teks and string share one branch, which prefers
     * aksi_komunikasi_teks over aksi_komunikasi_string.
     */
    private fun readTypedSingle(msg: JsonObject, jenis: Int): String? {
        return when (jenis) {
            JENIS_TEKS, JENIS_STRING -> {
                asStringNullable(nilaiOf(msg, "aksi_komunikasi_teks"))
                    ?: asStringNullable(nilaiOf(msg, "aksi_komunikasi_string"))
            }
            JENIS_ANGKA -> asStringNullable(nilaiOf(msg, "aksi_komunikasi_angka"))
            JENIS_JAM -> asStringNullable(nilaiOf(msg, "aksi_komunikasi_jam"))
            JENIS_TANGGAL -> asStringNullable(nilaiOf(msg, "aksi_komunikasi_tanggal"))
            JENIS_PECAHAN -> asStringNullable(nilaiOf(msg, "aksi_komunikasi_pecahan"))
            JENIS_WAKTU -> asStringNullable(nilaiOf(msg, "aksi_komunikasi_waktu"))

            JENIS_LIST -> {
                val raw = msg.get("aksi_komunikasi_list") ?: return null
                extractListFromWeirdPayload(raw)
            }

            JENIS_LAMPIRAN -> {
                val lampiran = extractAksiKomunikasiLampiran(msg)
                // For lampiran details only the file names are shown, one per line; the chips
                // themselves come from bindAttachments.
                if (lampiran.isEmpty()) null
                else lampiran.joinToString("\n") { it.fileName }
            }

            else -> null
        }
    }

    /**
     * Accepts an array of primitives or {nilai:…} objects, an object with a nilai member (handled
     * recursively), or an object whose array members are collected. Each value becomes one line,
     * so [{"nilai":"a"},"b"] gives "a\nb"; an empty result gives null.
     */
    private fun extractListFromWeirdPayload(rawEl: JsonElement): String? {
        return try {
            when {
                rawEl.isJsonArray -> {
                    val arr = rawEl.asJsonArray
                    val values = mutableListOf<String>()

                    for (i in 0 until arr.size()) {
                        val item = arr[i]
                        when {
                            item.isJsonPrimitive -> values.add(item.asString)
                            item.isJsonObject -> {
                                val obj = item.asJsonObject
                                val v = obj.get("nilai")?.let { el ->
                                    if (el.isJsonPrimitive) el.asString else el.toString()
                                }
                                if (!v.isNullOrBlank()) values.add(v)
                            }
                        }
                    }

                    if (values.isEmpty()) null else values.joinToString("\n")
                }

                rawEl.isJsonObject -> {
                    val obj = rawEl.asJsonObject

                    val nilaiEl = obj.get("nilai")
                    // Each recursive call descends into a nested element, so recursion ends at the
                    // depth of the payload.
                    if (nilaiEl != null) return extractListFromWeirdPayload(nilaiEl)

                    val values = mutableListOf<String>()
                    obj.entrySet().forEach { (_, v) ->
                        if (v.isJsonArray) {
                            val arr = v.asJsonArray
                            for (i in 0 until arr.size()) {
                                val item = arr[i]
                                if (!item.isJsonNull) {
                                    val s = if (item.isJsonPrimitive) item.asString else item.toString()
                                    if (s.isNotBlank()) values.add(s)
                                }
                            }
                        }
                    }

                    if (values.isEmpty()) null else values.joinToString("\n")
                }

                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    // -------------------------
    // tampilkan detail value
    // -------------------------
    private fun readFromDetailValues(msg: JsonObject, kode: Int, jenis: Int): String? {
        // format: { "detail_values": { "426": "isi", "427": ["a","b"] } }
        val dv = msg.get("detail_values")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        // detail_values keys are strings, so the numeric kode is converted to text; kode 426 looks
        // up "426".
        val el = dv.get(kode.toString()) ?: return null

        // kalau list, format jadi multiline
        return if (jenis == JENIS_LIST) {
            elementToListText(el)
        } else {
            asStringNullable(el)
        }
    }

    /**
     * JSON nulls inside an array become empty lines through asStringSafe; an object without a
     * nilai array falls back to its raw JSON text.
     */
    private fun elementToListText(el: JsonElement): String? {
        return try {
            when {
                el.isJsonArray -> el.asJsonArray.joinToString("\n") { asStringSafe(it) }
                el.isJsonPrimitive -> el.asString
                el.isJsonObject -> {
                    // kalau object, coba ambil nilai: []
                    val arr = el.asJsonObject.get("nilai")
                    if (arr != null && arr.isJsonArray) arr.asJsonArray.joinToString("\n") { asStringSafe(it) }
                    else el.toString()
                }
                else -> el.toString()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Local attachment model; label defaults to "Lampiran" and is placed before the file name in
     * the chip text.
     */
    private data class SimpleAtt(
        val url: String,
        val fileName: String,
        val label: String = "Lampiran"
    )

    /**
     * Holder for messages from other senders; views are looked up once here and reused across
     * binds.
     */
    inner class LeftVH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvHeader: TextView = v.findViewById(R.id.tv_header_item_chat_left)
        private val tvMessage: TextView = v.findViewById(R.id.tv_message_item_chat_left)
        private val tvTime: TextView = v.findViewById(R.id.tv_time_item_chat_left)
        private val ivAvatar: ShapeableImageView = v.findViewById(R.id.iv_avatar_item_chat_left)

        private val llAttachments: LinearLayout = v.findViewById(R.id.ll_attachments_item_chat_left)
        private val llDetail: LinearLayout = v.findViewById(R.id.ll_detail_item_chat_left)

        fun bind(item: ChatItem) {
            tvMessage.text = ChatMessageRenderer.render(item.message)
            tvTime.text = item.timeText ?: ""

            bindKomunikasiDetail(llDetail, item.message)

            val headerText = buildString {
                append(item.senderName ?: "")
                // Job and outlet are joined with " - " when present, and trim removes the leading
                // newline when there is no sender name.
                val info = listOfNotNull(item.senderJob, item.senderOutlet).joinToString(" - ")
                if (info.isNotBlank()) {
                    append("\n")
                    append(info)
                }
            }.trim()

            // Header and avatar appear only on the first message of a run from the same sender;
            // GONE collapses them on the bubbles that follow.
            val isFirstInBlock = !item.isSameSenderAsPrev
            tvHeader.visibility = if (isFirstInBlock) View.VISIBLE else View.GONE
            ivAvatar.visibility = if (isFirstInBlock) View.VISIBLE else View.GONE
            tvHeader.text = headerText.ifBlank { "-" }

            bindAttachments(llAttachments, item.message)
        }
    }

    /**
     * Own messages have no header or avatar, only text, time, details and attachments.
     */
    inner class RightVH(v: View) : RecyclerView.ViewHolder(v) {
        private val tvMessage: TextView = v.findViewById(R.id.tv_message_item_chat_right)
        private val tvTime: TextView = v.findViewById(R.id.tv_time_item_chat_right)

        private val llAttachments: LinearLayout = v.findViewById(R.id.ll_attachments_item_chat_right)
        private val llDetail: LinearLayout = v.findViewById(R.id.ll_detail_item_chat_right)

        fun bind(item: ChatItem) {
            tvMessage.text = ChatMessageRenderer.render(item.message)
            tvTime.text = item.timeText ?: ""

            bindKomunikasiDetail(llDetail, item.message)
            bindAttachments(llAttachments, item.message)
        }
    }
}
