/*
 * Collects attachment entries from a message JSON object and turns them into AttachmentItem values
 * with a label, file name, relative path and full URL. extractAll walks five arrays in a fixed
 * order, and each array has its own default folder and its own list of keys to try for the path.
 * For each entry, extractFromArray uses pickFirstString to find the path and normalizeRelativePath
 * to add the folder, and the combined list is then deduplicated by URL.
 */
package com.tallavex.genie.helpers

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale

object AttachmentExtractor {

    fun extractAll(msg: JsonObject?): List<AttachmentItem> {
        if (msg == null) return emptyList()
        val base = Preferences.uploadUrl.trimEnd()

        val out = mutableListOf<AttachmentItem>()

        out += extractFromArray(
            arr = msg.getArray("lampiran"),
            baseUrl = base,
            defaultSource = Source.AKSI,
            possiblePathKeys = listOf("path_to_arsip", "path", "isian", "file", "filename")
        )

        out += extractFromArray(
            arr = msg.getArray("lampiran_reaksi"),
            baseUrl = base,
            defaultSource = Source.REAKSI,
            possiblePathKeys = listOf("path_to_arsip", "path", "isian", "file", "filename")
        )

        out += extractFromArray(
            arr = msg.getArray("aksi_komunikasi_lampiran"),
            baseUrl = base,
            defaultSource = Source.AKSI_LAMPIRAN,
            possiblePathKeys = listOf("nilai", "value", "isian", "path", "path_to_arsip", "filename")
        )

        for (k in listOf("aksi_komunikasi_teks", "aksi_komunikasi_string")) {
            out += extractFromArray(
                arr = msg.getArray(k),
                baseUrl = base,
                defaultSource = Source.UNKNOWN,
                possiblePathKeys = listOf("nilai", "value", "isian", "path", "path_to_arsip", "filename")
            )
        }

        // distinctBy keeps the first item for each URL, so an entry repeated across arrays keeps
        // what the earlier array in the order above produced.
        return out
            .distinctBy { it.url }
    }

    private fun extractFromArray(
        arr: JsonArray?,
        baseUrl: String,
        defaultSource: Source,
        possiblePathKeys: List<String>
    ): List<AttachmentItem> {
        if (arr == null || arr.size() == 0) return emptyList()
        val out = mutableListOf<AttachmentItem>()

        for (el in arr) {
            if (!el.isJsonObject) continue
            val obj = el.asJsonObject

            val rawPath = pickFirstString(obj, possiblePathKeys)
                ?.trim()
                ?: ""

            if (rawPath.isBlank()) continue

            // Example: raw "docs\\surat.pdf" from lampiran becomes "aksi/docs/surat.pdf", giving
            // fileName "surat.pdf", label "PDF" and url base + "/aksi/docs/surat.pdf".
            val normalized = normalizeRelativePath(rawPath, defaultSource) ?: continue
            val fileName = normalized.substringAfterLast('/')
            // A path ending in '/' has no file name, so the entry is skipped.
            if (fileName.isBlank()) continue

            // Only the text after the last dot counts, so "a.tar.gz" gets label "GZ", and a name
            // with no dot gets "FILE".
            val ext = fileName.substringAfterLast('.', "").lowercase(Locale.getDefault())
            val label = if (ext.isBlank()) "FILE" else ext.uppercase(Locale.getDefault())

            out += AttachmentItem(
                label = label,
                fileName = fileName,
                relativePath = normalized,
                url = "$baseUrl/$normalized"
            )
        }

        return out
    }

    private fun pickFirstString(obj: JsonObject, keys: List<String>): String? {
        for (k in keys) {
            val el = obj.get(k)
            if (el == null || el.isJsonNull) continue
            // asString throws for objects and arrays, so such values count as absent and the next
            // key is tried, while numbers and booleans come back as text.
            val s = runCatching { el.asString }.getOrNull()
            if (!s.isNullOrBlank()) return s
        }
        return null
    }

    private fun normalizeRelativePath(raw: String, defaultSource: Source): String? {
        val p = raw.replace("\\", "/").trim()

        if (p.isBlank()) return null

        val lower = p.lowercase(Locale.getDefault())
        // The prefix check ignores case but returns the original casing, so "Reaksi/x.png" is kept
        // as it is and gets no second prefix.
        val looksLikeRelative =
            lower.startsWith("aksi/") ||
                    lower.startsWith("aksi_lampiran/") ||
                    lower.startsWith("reaksi/")

        if (looksLikeRelative) return p

        return when (defaultSource) {
            Source.REAKSI -> "reaksi/$p"
            Source.AKSI -> "aksi/$p"
            Source.AKSI_LAMPIRAN -> "aksi_lampiran/$p"
            // UNKNOWN entries are used as given, with no folder prefix.
            Source.UNKNOWN -> p
        }
    }
}
