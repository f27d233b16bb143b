/*
 * Turns each FCM message into a system notification. Title and body come from the data payload
 * first and fall back to the notification block. The data map also picks the channel through
 * is_urgent and the activity stack opened on tap. Channels are created before every post. Each
 * notification gets a time-based id that also serves as its PendingIntent request code.
 */
package com.tallavex.genie.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.tallavex.genie.R
import com.tallavex.genie.activities.GeneralDetailActivity
import com.tallavex.genie.activities.GeneralSubDetailActivity
import com.tallavex.genie.activities.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The new token is only logged here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM", "Refreshed token: $token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Ambil title/body baik dari notification-block maupun data-block
        val titleFromNotif = remoteMessage.notification?.title
        val bodyFromNotif  = remoteMessage.notification?.body

        val title = remoteMessage.data["title"] ?: titleFromNotif
        val body  = remoteMessage.data["body"]  ?: bodyFromNotif

        Log.d("FCM", "data=${remoteMessage.data} notifTitle=${titleFromNotif}")

        // Tampilkan hanya bila ada minimal satu konten
        if (!title.isNullOrBlank() || !body.isNullOrBlank() || remoteMessage.data.isNotEmpty()) {
            sendNotification(title, body, remoteMessage.data)
        }
    }

    /** Pastikan semua channel yang mungkin dipakai dibuat duluan */
    private fun ensureChannels(nm: NotificationManager) {
        val soundUri = Uri.parse("android.resource://$packageName/${R.raw.notification}")
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Creating a channel whose id already exists only updates its name, so sound or importance
        // changes here reach installed channels only under a new id.
        val defaultChannel = NotificationChannel(
            "genie_default_v1", "Genie - Umum", NotificationManager.IMPORTANCE_DEFAULT
        )
        val urgentChannel = NotificationChannel(
            "genie_urgent_v1", "Genie - Penting", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableVibration(true)
            // Only the urgent channel gets the bundled sound; on channel-based Android versions
            // the channel, not the builder, decides the sound.
            setSound(soundUri, audioAttrs)
        }

        nm.createNotificationChannel(defaultChannel)
        nm.createNotificationChannel(urgentChannel)
    }

    /** Bangun PendingIntent dengan TaskStackBuilder sesuai data */
    private fun buildClickPendingIntent(data: Map<String, String>, requestCode: Int): PendingIntent {
        // A missing "open" becomes "main", which falls to the else branch and opens only
        // MainActivity.
        val open      = data["open"] ?: "main"
        val dataJson  = data["data"]
        // This raw value is used only when dataJson is present; the flat-extras case uses cp,
        // which also accepts kode_pembuat.
        val counterpart = data["counterpart"]          // dipakai GeneralSubDetailActivity

        // 1) MainActivity selalu jadi root
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            // The root intent always carries open_tab=inbox, even when activities are stacked
            // above it.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("open_tab", "inbox") // buka tab inbox
        }

        val taskBuilder = TaskStackBuilder.create(this).addNextIntent(mainIntent)

        // Ambil field dengan fallback ke nama lama
        val aksiId = data["aksi_id"] ?: data["id_aksi"]
        val cp     = data["counterpart"] ?: data["kode_pembuat"]
        val tentangId = data["tentang_id"] ?: data["id_tentang"]

        // Example: open="inbox_subdetail" with a data JSON gives Main, then Detail, then
        // SubDetail. Without JSON but with aksi_id "12" and counterpart "X", it gives Main, then
        // SubDetail with flat extras. With neither, it gives only Main.
        when (open) {
            "inbox_subdetail" -> {
                // Kasus 1: dataJson tersedia → push Detail lalu SubDetail
                if (!dataJson.isNullOrBlank()) {
                    val detailIntent = Intent(this, GeneralDetailActivity::class.java).apply {
                        putExtra("data", dataJson)
                    }
                    taskBuilder.addNextIntent(detailIntent)

                    val subIntent = Intent(this, GeneralSubDetailActivity::class.java).apply {
                        putExtra("data", dataJson)
                        if (!counterpart.isNullOrBlank()) putExtra("counterpart", counterpart)
                    }
                    taskBuilder.addNextIntent(subIntent)
                } else if (!aksiId.isNullOrBlank() && !cp.isNullOrBlank()) {
                    // Kasus 2: dataJson TIDAK ada → kirim langsung ke SubDetail dengan extra datar
                    val subIntent = Intent(this, GeneralSubDetailActivity::class.java).apply {
                        // Ids are passed as String extras, not Int, so the receiver must read them
                        // as strings.
                        putExtra("aksi_id", aksiId)
                        putExtra("counterpart_kode", cp)
                        if (!tentangId.isNullOrBlank()) putExtra("tentang_id", tentangId)
                    }
                    taskBuilder.addNextIntent(subIntent)
                }
            }
            else -> {
                // default: cukup main (tab dipilih via open_tab)
            }
        }

        // A distinct request code per notification keeps FLAG_UPDATE_CURRENT from overwriting
        // another notification's extras. The !! relies on the stack always holding at least
        // mainIntent.
        return taskBuilder.getPendingIntent(
            requestCode,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )!!
    }

    private fun sendNotification(
        title: String?,
        message: String?,
        data: Map<String, String>
    ) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        ensureChannels(nm)

        // Urgent only for the exact string "yes"; any other value or a missing key uses the
        // default channel.
        val isUrgent = (data["is_urgent"] == "yes")
        val channelId = if (isUrgent) "genie_urgent_v1" else "genie_default_v1"
        val soundUri = Uri.parse("android.resource://$packageName/${R.raw.notification}")

        // The modulo keeps the value within Int range, so toInt cannot overflow. Two messages in
        // the same millisecond share an id, and the later replaces the earlier.
        val notifId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val pendingIntent = buildClickPendingIntent(data, notifId)

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.logo_normal) // pastikan ada
            .setContentTitle(title ?: "Genie")
            .setContentText(message ?: "Ada notifikasi masuk")
            .setStyle(NotificationCompat.BigTextStyle().bigText(message ?: "Ada notifikasi masuk"))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(if (isUrgent) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)

        nm.notify(notifId, builder.build())
    }
}
