/*
 * Turns a message JSON object into plain display text, with one "label: value" line per filled
 * field. The trimmed uraian text comes first, then entries from eight component arrays in a fixed
 * order, then a count line for each attachment array that is not empty. If nothing was added, the
 * raw JSON text is returned instead.
 */
package com.tallavex.genie.helpers

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object ChatMessageRenderer {

    fun render(message: JsonObject?): String {
        if (message == null) return ""

        val sb = StringBuilder()

        // Preferensi utama: field 'uraian'
        val uraian = message.getString("uraian")
        if (!uraian.isNullOrBlank()) {
            sb.append(uraian.trim())
        }

        // Tambahkan isian dari komponen komunikasi
        fun addSectionFromArray(key: String) {
            // Labels fall back through isian, label and nama to the array key itself, and entries
            // whose value chain yields only null or blank are skipped.
            val arr = message.getArray(key) ?: return
            if (arr.size() == 0) return

            for (el in arr) {
                if (!el.isJsonObject) continue
                val o = el.asJsonObject
                val label = o.getString("isian") ?: o.getString("label") ?: o.getString("nama") ?: key
                val value = o.getString("nilai")
                    ?: o.getString("value")
                    ?: o.getString("uraian")
                    ?: o.getString("")
                    ?: o.getString("jawaban")

                if (!value.isNullOrBlank()) {
                    // Example: uraian "Halo" plus a teks entry {isian: "Nama", nilai: "Budi"}
                    // renders as "Halo\nNama: Budi".
                    addLine(sb, label, value)
                }
            }
        }

        addSectionFromArray("aksi_komunikasi_teks")
        addSectionFromArray("aksi_komunikasi_string")
        addSectionFromArray("aksi_komunikasi_angka")
        addSectionFromArray("aksi_komunikasi_pecahan")
        addSectionFromArray("aksi_komunikasi_tanggal")
        addSectionFromArray("aksi_komunikasi_waktu")
        addSectionFromArray("aksi_komunikasi_jam")
        addSectionFromArray("aksi_komunikasi_list")

        // Lampiran: tampilkan ringkas agar user tahu ada lampiran
        val lampiranArr = message.getArray("lampiran")
        if (lampiranArr != null && lampiranArr.size() > 0) {
            addLine(sb, "Lampiran", "${lampiranArr.size()} file")
        }

        val lampReaksi = message.getArray("lampiran_reaksi")
        // Both attachment arrays use the same "Lampiran" label, so a message with both gets two
        // such lines.
        if (lampReaksi != null && lampReaksi.size() > 0) {
            addLine(sb, "Lampiran", "${lampReaksi.size()} file")
        }

        val s = sb.toString()
        return if (s.isBlank()) message.toString() else s
    }

    private fun addLine(sb: StringBuilder, label: String, value: String) {
        // The newline goes only between lines, so the text never starts or ends with one.
        if (sb.isNotEmpty()) sb.append("\n")
        sb.append("$label: $value")
    }

    private fun JsonObject.getString(key: String): String? {
        val el = get(key) ?: return null
        if (el.isJsonNull) return null
        // Values that are not primitives make asString throw, and are then read as null.
        return runCatching { el.asString }.getOrNull()
    }

    private fun JsonObject.getObj(key: String): JsonObject? {
        val el = get(key) ?: return null
        return if (el.isJsonNull || !el.isJsonObject) null else el.asJsonObject
    }

    private fun JsonObject.getArray(key: String): JsonArray? {
        val el = get(key) ?: return null
        return if (el.isJsonArray) el.asJsonArray else null
    }
}
