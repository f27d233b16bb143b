/*
 * Downloads one URL synchronously, sending the token as the raw Authorization header, and streams
 * the body into a file in the app cache directory, which it returns.
 */
package com.tallavex.genie.helpers

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request

object AttachmentDownloader {

    fun downloadToCache(ctx: Context, url: String, fileName: String, token: String): File {
        // A blank name falls back to a timestamped name, and a file already there under the same
        // name is overwritten.
        val safeName = fileName.ifBlank { "attachment_${System.currentTimeMillis()}" }
        val outFile = File(ctx.cacheDir, safeName)

        val client = OkHttpClient.Builder().build()
        val req = Request.Builder()
            .url(url)
            .addHeader("Authorization", token)
            .build()

        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // A non-2xx status throws before the output file is opened.
                throw RuntimeException("Download gagal: ${resp.code} ${resp.message}")
            }
            val body = resp.body ?: throw RuntimeException("Body kosong")
            FileOutputStream(outFile).use { fos ->
                body.byteStream().use { input ->
                    input.copyTo(fos)
                }
            }
        }
        return outFile
    }
}
