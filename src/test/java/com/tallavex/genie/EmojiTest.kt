package com.tallavex.genie

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.tallavex.genie.activities.GeneralSubDetailActivity
import com.tallavex.genie.helpers.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The emoji sheet lists only emoji the fonts can draw, so this needs native graphics. That is a sandbox of its
 * own: an AppTest here would start a second Api whose setting re-points genie.server under the other tests, so
 * this class has no server (the chat's thread request is refused) and needs none.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EmojiTest {
    companion object {
        @BeforeClass @JvmStatic
        fun noServer() {
            Phone.prepareVm()
            if (System.getProperty("genie.server") == null) System.setProperty("genie.server", "http://127.0.0.1:9")
        }
    }

    @Test
    fun emojiSheetInsertsTheEmojiAtTheCursor() {
        val app = RuntimeEnvironment.getApplication()
        Phone.start()
        Preferences.setUserData(app, """{"kode":1,"pegawai":{"kode":"P001"}}""")
        val data = """{"counterpart":"P002","tipe":"AKSI","aksi":{"id":1,"tentang":{"id":"G"},"pembuat":{"kode":"P002","nama":"Siti"},"uraian":"x","waktu_buat":"2026-12-17 19:00:00"}}"""
        val screen = Robolectric.buildActivity(GeneralSubDetailActivity::class.java,
            Intent(app, GeneralSubDetailActivity::class.java).putExtra("data", data).putExtra("counterpart", "P002")).setup()
        screen.get().findViewById<EditText>(R.id.tiet_message_inbox_sub_detail).run { setText("ab"); setSelection(1) }
        screen.get().findViewById<View>(R.id.ib_emoji_inbox_sub_detail).performClick()
        // The sheet comes back with the screen (as on rotation) and still inserts into its field.
        Phone.idleUntil(100)
        val a = screen.recreate().get()
        val field = a.findViewById<EditText>(R.id.tiet_message_inbox_sub_detail)
        // EmojiView is internal to emoji2-emojipicker: found by class name, its emoji read by reflection.
        fun emojiOf(v: View) = v.takeIf { it.javaClass.simpleName == "EmojiView" }?.let { it.javaClass.getMethod("getEmoji").invoke(it) as CharSequence? }
        fun find(v: View): View? = v.takeIf { emojiOf(it) != null }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var emoji: View? = null
        assertTrue(Phone.idleUntil(10000) { emoji = a.supportFragmentManager.findFragmentByTag("emoji_picker")?.view?.let(::find); emoji != null })
        val e = emojiOf(emoji!!).toString()
        emoji!!.performClick()
        assertEquals("a${e}b" to 1 + e.length, field.text.toString() to field.selectionStart)
        assertTrue(Phone.idleUntil { a.supportFragmentManager.findFragmentByTag("emoji_picker") == null })
    }
}
