/*
 * Holds stateless helpers for screens: a connectivity check, a relative timestamp formatter,
 * empty-state toggling, content-Uri handling for uploads, and forced logout. For uploads,
 * uriToMultipartPart copies the content into cacheDir/upload through copyUriToCacheFile, which
 * names the file with queryDisplayName. It then wraps that copy as a multipart part. Logout runs
 * as a chain of callbacks: Firebase sign-out, then topic unsubscribe, then token deletion, then
 * clearing preferences and opening the login screen in a fresh task. Each Firebase step either is
 * skipped, only logs its failure, or continues on completion, so the chain still reaches the last
 * step.
 */
package com.tallavex.genie.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.tallavex.genie.activities.LoginActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

object Utils {

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // No active network or no capabilities means offline; only the INTERNET capability is
        // checked, not whether the network is validated.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Today gives 14:05, yesterday gives Kemarin 14:05, and the last seven days give the full
     * weekday name plus the time. Older or future dates give dd/MM/yy plus the time. Unparseable
     * input is returned unchanged.
     */
    fun formatDateTime(raw: String): String {
        return try {
            val locale = Locale("id", "ID")
            // The input is parsed in the device's default time zone; it must start with yyyy-MM-dd
            // HH:mm:ss, or parse throws and the catch returns the raw text.
            val inFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale)

            val date = inFmt.parse(raw) ?: return raw

            val dt = Calendar.getInstance().apply { time = date }
            val now = Calendar.getInstance()
            // This is one calendar day back from now; isSameDay compares year and day-of-year
            // together, so it holds across a year boundary.
            val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }

            fun isSameDay(a: Calendar, b: Calendar): Boolean =
                a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
                        a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)


            val hour = SimpleDateFormat("HH:mm", locale).format(date)

            if (isSameDay(dt, now)) return hour

            if (isSameDay(dt, yesterday)) return "Kemarin $hour"

            // Reached only when the date is neither today nor yesterday; a future timestamp gives
            // a negative diff and falls through to dd/MM/yy.
            if (isWithinLastDays(date, 7)) {
                val dayShort = SimpleDateFormat("EEEE", locale).format(date).replace(".", "")
                return "$dayShort $hour"
            }

            val dayMonthYear = SimpleDateFormat("dd/MM/yy", locale).format(date)
            "$dayMonthYear $hour"
        } catch (_: Exception) {
            raw
        }
    }

    private fun isWithinLastDays(date: Date, days: Int): Boolean {
        val diff = System.currentTimeMillis() - date.time
        // For 7 days this is 604,800,000 ms; Long arithmetic keeps larger day counts from
        // overflowing Int.
        val limit = days * 24L * 60L * 60L * 1000L
        // The range is half-open, so a date exactly seven days old is excluded, and any future
        // date returns false.
        return diff in 0 until limit
    }

    /**
     * Only the exact code P counts; null or any other value returns false.
     */
    fun isFemale(gender: String?): Boolean = gender == "P"

    /**
     * When isEmpty is true, the text shows and the list is removed from layout instead of leaving
     * blank space; when false, the reverse.
     */
    fun showEmpty(isEmpty: Boolean, tvEmpty: TextView, rl: RecyclerView) {
        tvEmpty.isVisible = isEmpty
        rl.isGone = isEmpty
    }

    /** Ambil display name dari OpenableColumns.DISPLAY_NAME; fallback ke null kalau tidak ada. */
    fun Context.queryDisplayName(uri: Uri): String? {
        val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
        // Any error thrown by the provider or the cursor yields null instead of propagating.
        return runCatching {
            contentResolver.query(uri, projection, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx != -1 && c.moveToFirst()) c.getString(idx) else null
            }
        }.getOrNull()
    }

    /** Salin Uri -> File di cacheDir dengan ekstensi yang tepat (pertahankan nama asli jika ada). */
    fun Context.copyUriToCacheFile(uri: Uri, prefix: String = "ATTACH_"): File {
        val mime = contentResolver.getType(uri) ?: ""
        // File(it).name keeps only the last path element of the provider's name, and the rejection
        // of . and .. keeps the result a plain file name.
        val fileName = queryDisplayName(uri)
            ?.let { File(it).name }
            ?.takeUnless { it == "." || it == ".." }
        val ext = runCatching {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: ""
        }.getOrDefault("")

        // Tentukan nama akhir
        val safeName = when {
            // With no usable name the result is the prefix plus the current millis, for example
            // ATTACH_<millis>.pdf when the mime type maps to pdf.
            fileName.isNullOrBlank() -> "$prefix${System.currentTimeMillis()}" + if (ext.isNotBlank()) ".$ext" else ""
            // The name is kept as is when no extension is known or it already ends with that
            // extension, ignoring case; otherwise, for example, report with application/pdf
            // becomes report.pdf.
            ext.isBlank() || fileName.endsWith(".$ext", ignoreCase = true) -> fileName!!
            else -> "$fileName.$ext"
        }

        // Subfolder: a camera shot already sits in cacheDir under this name, and copying onto itself empties it.
        val out = File(File(cacheDir, "upload").apply { mkdirs() }, safeName)
        // A file with the same name from an earlier copy is overwritten; if the stream cannot be
        // opened, error throws IllegalStateException.
        contentResolver.openInputStream(uri)?.use { input ->
            out.outputStream().use { output -> input.copyTo(output) }
        } ?: error("Gagal membuka file dari Uri: $uri")

        return out
    }

    /** Bangun MultipartBody.Part dari Uri. */
    fun Context.uriToMultipartPart(
        partName: String,
        uri: Uri,
        filenameOverride: String? = null
    ): MultipartBody.Part {
        val mime = contentResolver.getType(uri) ?: ""
        // The filename sent with the part is the override if given, then the provider's display
        // name, then the generated cache file name.
        val cacheFile = copyUriToCacheFile(uri)
        // An empty or unknown mime type gives a null media type, so the body carries no content
        // type.
        val req = cacheFile.asRequestBody(mime.toMediaTypeOrNull())
        val fileName = filenameOverride ?: queryDisplayName(uri) ?: cacheFile.name
        return MultipartBody.Part.createFormData(partName, fileName, req)
    }

    /**
     * Except when Firebase is not initialised, finishLogout runs from a task callback after this
     * method has returned.
     */
    fun forceLogoutAndGoLogin(activity: Activity) {
        val apps = FirebaseApp.getApps(activity.applicationContext)
        // The Firebase getInstance calls need an initialised default app, so every Firebase step
        // below depends on this flag.
        val firebaseReady = apps.isNotEmpty()

        fun finishLogout() {
            // Storage is cleared before the login screen starts, so that screen finds no tokens.
            Preferences.clearAll(activity)
            goLoginClearTask(activity)
        }

        fun unsubscribeThenFinish() {
            if (!firebaseReady) {
                finishLogout()
                return
            }

            val oldTopic = Preferences.getLastFcmTopic(activity).trim()
            if (oldTopic.isBlank()) {
                teardownFcm { finishLogout() }
                return
            }

            FirebaseMessaging.getInstance()
                .unsubscribeFromTopic(oldTopic)
                .addOnCompleteListener { task ->
                    Log.d("Logout", "unsubscribe topic=$oldTopic success=${task.isSuccessful} err=${task.exception}")
                    // The topic is reset whether or not the unsubscribe succeeded, so a later
                    // logout does not try it again.
                    Preferences.setLastFcmTopic(activity, "")
                    teardownFcm { finishLogout() }
                }
        }

        // Sign-out failure is only logged, so logout carries on to the topic and token steps.
        try { if (firebaseReady) FirebaseAuth.getInstance().signOut() } catch (t: Throwable) {
            Log.w("Logout", "FirebaseAuth.signOut failed: ${t.message}", t)
        }

        unsubscribeThenFinish()
    }

    private fun teardownFcm(onFinish: () -> Unit) {
        try {
            // onFinish runs when the task completes, whether it succeeded or not; if getInstance
            // or deleteToken throws at once, the catch calls it instead.
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { onFinish() }
        } catch (t: Throwable) {
            Log.w("Logout", "deleteToken failed: ${t.message}", t)
            onFinish()
        }
    }

    private fun goLoginClearTask(activity: Activity) {
        val intent = Intent(activity, LoginActivity::class.java).apply {
            // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back cannot
            // return to signed-in screens.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * The whole content is read into memory, and Base64.DEFAULT wraps lines at 76 characters; the
     * result is null when the stream cannot be opened or reading throws.
     */
    fun uriToBase64(context: Context, uri: Uri): String? {
        return try {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }

            if (bytes != null) {
                Base64.encodeToString(bytes, Base64.DEFAULT)
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
