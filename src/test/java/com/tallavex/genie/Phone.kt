package com.tallavex.genie

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part: what a phone gives the app that Robolectric's defaults lack. */
object Phone {
    /** A phone's VM reports Dalvik; Retrofit then hands its answers to the main thread. Set before APIMain starts. */
    fun prepareVm() {
        System.setProperty("java.vm.name", "Dalvik")
    }

    /** The device's network (Robolectric's default lacks NET_CAPABILITY_INTERNET) and its Play services. */
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        PlayServicesStandIn.install(app)
    }

    /** Runs the main looper in real time (HTTP and Firebase answer from other threads) until [done] or the timeout. */
    fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            PlayServicesStandIn.answer(RuntimeEnvironment.getApplication())
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }
}
