/*
 * Checks two of the app's rules without the server. The first is Utils.formatDateTime's choice
 * between time only, Kemarin plus time, weekday plus time, a dd/MM/yy date, or the raw string. The
 * second is how AttachmentExtractor and ChatAdapter turn a message's JSON into attachment paths,
 * detail rows and chips. Expected dates are computed from the current calendar, so the test holds
 * on any day. bubble binds one chat item into a real view holder and reads back the rendered rows.
 */
package com.tallavex.genie

import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tallavex.genie.adapters.ChatAdapter
import com.tallavex.genie.helpers.AttachmentExtractor
import com.tallavex.genie.helpers.Utils
import com.tallavex.genie.models.ChatItem
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RulesTest : AppTest() {
    @Test
    fun formatDateTimeTodayYesterdayWeekdayOlderFutureAndRaw() {
        // at(n) moves the current time back n days, so at(-1) is tomorrow at the same clock time.
        fun at(daysAgo: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }
        fun raw(c: Calendar) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.time)
        fun hm(c: Calendar) = "%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
        // Calendar months start at 0, hence the +1, and the year is cut to two digits, so 2026
        // becomes 26.
        fun dmy(c: Calendar) = "%02d/%02d/%02d %s".format(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100, hm(c))
        // The list is indexed by DAY_OF_WEEK - 1, so its first entry stands for Calendar.SUNDAY.
        val days = listOf("Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")
        // The offsets map in order to today, yesterday, three days ago, ten days ago and tomorrow.
        // A future date is expected in the same dd/MM/yy form as an old one, and an unparseable
        // string comes back unchanged.
        val (today, yesterday, three, ten, tomorrow) = listOf(0, 1, 3, 10, -1).map(::at)
        assertEquals(
            listOf(hm(today), "Kemarin ${hm(yesterday)}", "${days[three.get(Calendar.DAY_OF_WEEK) - 1]} ${hm(three)}", dmy(ten), dmy(tomorrow), "bukan tanggal"),
            listOf(today, yesterday, three, ten, tomorrow).map { Utils.formatDateTime(raw(it)) } + Utils.formatDateTime("bukan tanggal"))
    }

    @Test
    fun attachmentPathsAndChatDetailValuesAndChips() {
        // Every extracted url is expected to be this base plus the entry's relativePath.
        val up = Api.url("/uploads/")
        // The input covers the extractor's edge cases. A repeated path is kept once, while a blank
        // path, a bare folder and a non-object element are dropped. Backslashes become slashes. An
        // entry with no folder gets one from the list it came from, so b.pdf becomes aksi/b.pdf
        // and d becomes reaksi/d.
        val found = AttachmentExtractor.extractAll(obj("""{
            "lampiran":[{"path_to_arsip":"aksi/1/a.png"},{"path_to_arsip":"aksi/1/a.png"},{"path":"b.pdf"},{"path_to_arsip":" "},{"path_to_arsip":"aksi/"},"x"],
            "lampiran_reaksi":[{"path_to_arsip":"reaksi\\2\\c.JPG"},{"file":"d"}],
            "aksi_komunikasi_lampiran":[{"nilai":"e.docx"}], "aksi_komunikasi_teks":[{"nilai":"f.txt"}]}"""))
        // The label is the upper-cased extension, or FILE when there is none. A value from
        // aksi_komunikasi_teks keeps its bare name with no folder.
        assertEquals(listOf("PNG a.png aksi/1/a.png", "PDF b.pdf aksi/b.pdf", "JPG c.JPG reaksi/2/c.JPG", "FILE d reaksi/d",
            "DOCX e.docx aksi_lampiran/e.docx", "TXT f.txt f.txt"), found.map { "${it.label} ${it.fileName} ${it.relativePath}" })
        assertEquals(found.map { up + it.relativePath }, found.map { it.url })

        // Chat bubbles: detail_values by kode first, else the typed aksi_komunikasi_* fields; blank values leave no row.
        val fromValues = bubble("""{"komunikasi":{"komunikasi_detail":[{"kode":1,"isian":"Teks","id_jenis_isian":0},
            {"kode_komunikasi_detail":2,"isian":"Temuan","id_jenis_isian":10},{"kode":3,"isian":"Kosong","id_jenis_isian":0},{"kode":4,"isian":"","id_jenis_isian":4}]},
            "detail_values":{"1":"Isi","2":["a","b"],"3":"  ","4":{"nilai":7}},"lampiran":[{"path_to_arsip":"aksi/1/a.png"}],"lampiran_reaksi":[{"path":"c.JPG"}]}""")
        // Rows follow komunikasi_detail order, and kode_komunikasi_detail keys a field just as
        // kode does. A list value joins with newlines, the blank value for 3 leaves no row, and an
        // object value shows its nilai. That row's empty isian comes out as the label Field.
        assertEquals(listOf("Teks=Isi", "Temuan=a\nb", "Field=7"), fromValues.first)
        assertEquals(listOf("a.png", "c.JPG"), fromValues.second)
        // With no detail_values, each field here reads the typed field the data pairs with its
        // id_jenis_isian. Lampiran paths show only their file name, and the blank path is skipped.
        val typed = bubble("""{"komunikasi_detail":[{"kode":5,"isian":"Angka","id_jenis_isian":4},{"kode":6,"isian":"Daftar","id_jenis_isian":10},
            {"kode":7,"isian":"Berkas","id_jenis_isian":11},{"kode":8,"isian":"Catatan","id_jenis_isian":0}],"aksi_komunikasi_angka":{"nilai":12},
            "aksi_komunikasi_list":[{"nilai":"x"},{"nilai":"y"}],"aksi_komunikasi_lampiran":{"nilai":["aksi_lampiran/g.pdf"," "]},"aksi_komunikasi_teks":{"nilai":"halo"}}""")
        assertEquals(listOf("Angka=12", "Daftar=x\ny", "Berkas=g.pdf", "Catatan=halo") to listOf("g.pdf"), typed)
        // Other attachment lists count only when the known ones are empty.
        assertEquals(emptyList<String>() to listOf("y.pdf"), bubble("""{"attachments":[{"url":"http://x/y.pdf","name":"y.pdf"},{"file_url":""}]}"""))
    }

    private fun obj(s: String): JsonObject = JsonParser.parseString(s).asJsonObject

    /** Detail rows (label=value) and chip names of a left bubble bound by ChatAdapter. */
    private fun bubble(message: String): Pair<List<String>, List<String>> {
        // One submitted item makes position 0 the bubble under test, and its view type comes from
        // the adapter.
        val adapter = ChatAdapter().apply { submitList(listOf(ChatItem("1", "P002", "Siti", null, null, obj(message), "", false, false))) }
        // The parent carries Theme_GENIE so the inflated item layout can resolve its theme
        // attributes.
        val holder = adapter.createViewHolder(FrameLayout(ContextThemeWrapper(app, R.style.Theme_GENIE)), adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        fun rows(id: Int) = holder.itemView.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
        fun text(v: View, id: Int) = v.findViewById<android.widget.TextView>(id).text.toString()
        // A chip's text may hold more than the file name, so each chip is matched to the known
        // name it ends with. A chip that matches none makes first throw.
        return rows(R.id.ll_detail_item_chat_left).map { text(it, R.id.tv_label) + "=" + text(it, R.id.tv_value) } to
            rows(R.id.ll_attachments_item_chat_left).map { c -> text(c, R.id.tv_name_attachment_chip).let { t -> listOf("a.png", "c.JPG", "g.pdf", "y.pdf").first { t.endsWith(it) } } }
    }
}
