/*
 * Starts LoginActivity on a Robolectric phone with native graphics and lets the main looper run
 * for half a second so replies can arrive. It then draws the window into target/start/screen.png
 * and prints every visible text. Phone.prepareVm runs first through the @BeforeClass hook.
 * Phone.start runs before the activity is built, so the network and the Play services package are
 * in place when it starts.
 */
package com.tallavex.genie

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.tallavex.genie.activities.LoginActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * The host's part of `tools/start.sh`: Robolectric stands in for the phone. It gives the device its
 * network, starts the manifest's launcher activity through the real Application (the setting
 * `genie.server` points it at the backend), and writes what shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Phone.start()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With no done check, idleUntil returns only after the 500 ms have passed.
        Phone.idleUntil(500)
        val root = activity.window.decorView
        // A zero width or height here would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${out.absolutePath}")
        visibleTexts(root).forEach { println("shows: $it") }
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        // An empty field shows its hint instead, and blank results are dropped.
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }

    companion object {
        /**
         * JvmStatic is needed because JUnit invokes BeforeClass methods as static members of the
         * class.
         */
        @BeforeClass
        @JvmStatic
        fun prepare() = Phone.prepareVm()
    }
}
