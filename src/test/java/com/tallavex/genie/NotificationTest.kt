/*
 * Feeds FCM messages into MyFirebaseMessagingService and inspects the single notification it
 * posts: its channel, title and text, and the stack of activity intents a tap opens. The message
 * data decides the stack. With open set to inbox_subdetail, MainActivity comes first;
 * GeneralDetailActivity follows only when data is present, and the chat comes last. An is_urgent
 * flag moves the notification to the urgent channel.
 */
package com.tallavex.genie

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.tallavex.genie.activities.GeneralDetailActivity
import com.tallavex.genie.activities.GeneralSubDetailActivity
import com.tallavex.genie.activities.MainActivity
import com.tallavex.genie.services.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTest() {
    private fun receive(vararg data: Pair<String, String>): Notification {
        // Clearing first lets single() prove that this message posted exactly one notification.
        val nm = app.getSystemService(NotificationManager::class.java).apply { cancelAll() }
        Robolectric.setupService(MyFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("genie@fcm.googleapis.com").setData(mapOf(*data)).build())
        return shadowOf(nm).allNotifications.single()
    }

    /** The activities a tap opens, bottom of the back stack first. */
    private fun Notification.opens() = shadowOf(contentIntent).also { assertTrue(it.isActivity) }.savedIntents.toList()

    private fun text(n: Notification) = listOf(n.channelId, n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT))

    @Test
    fun pushShowsDataTextAndTapOpensMainDetailAndChat() {
        val n = receive("title" to "Budi", "body" to "Mohon dicek", "open" to "inbox_subdetail", "data" to """{"id":7}""", "counterpart" to "P003")
        assertEquals(listOf("genie_default_v1", "Budi", "Mohon dicek"), text(n))
        val (main, detail, chat) = n.opens()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(GeneralDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("""{"id":7}""", detail.getStringExtra("data"))
        assertEquals(GeneralSubDetailActivity::class.java.name, chat.component!!.className)
        assertEquals(listOf("""{"id":7}""", "P003"), listOf(chat.getStringExtra("data"), chat.getStringExtra("counterpart")))
    }

    @Test
    fun urgentChannelNotificationTextAndStacksByWhatTheDataCarries() {
        // With aksi_id and no data, the stack skips the detail screen, and the chat receives
        // aksi_id and counterpart_kode extras.
        val urgent = receive("is_urgent" to "yes", "open" to "inbox_subdetail", "aksi_id" to "12", "counterpart" to "P002")
        assertEquals("genie_urgent_v1", urgent.channelId)
        val (main, chat) = urgent.opens()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(GeneralSubDetailActivity::class.java.name, chat.component!!.className)
        assertEquals(listOf("12", "P002"), listOf(chat.getStringExtra("aksi_id"), chat.getStringExtra("counterpart_kode")))

        // a notification block only: its title and body; no "open": MainActivity alone
        val plain = receive("gcm.n.e" to "1", "gcm.n.title" to "Genie Info", "gcm.n.body" to "Server libur")
        assertEquals(listOf("genie_default_v1", "Genie Info", "Server libur"), text(plain))
        assertEquals(listOf(MainActivity::class.java.name), plain.opens().map { it.component!!.className })
    }
}
