// Stand-in for Google Play services on the Robolectric phone (a plain stand-in, not a rebuild); README names it.
package com.tallavex.genie

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Message
import android.os.Messenger
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Stand-in for Google Play services on the Robolectric phone: a plain stand-in, not a rebuild. It
 * installs the package that Firebase Messaging looks for, with the permission it checks, and answers
 * each token or topic request that Firebase sends it with a registration id, so that the app's FCM
 * token and topic calls complete. Nothing reaches Google.
 */
object PlayServicesStandIn {
    private const val PACKAGE = "com.google.android.gms"
    private val answered = mutableSetOf<String>()
    private val token = UUID.randomUUID().toString()

    fun install(app: Application) {
        answered.clear()
        val info = PackageInfo().apply {
            packageName = PACKAGE
            versionCode = 1
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
            requestedPermissions = arrayOf("com.google.android.c2dm.permission.SEND")
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        shadowOf(app.packageManager).installPackage(info)
    }

    /** Answers the requests sent since the last call; the replies reach the app on the main looper. */
    fun answer(app: Application) {
        val requests = shadowOf(app).broadcastIntents.toList() + generateSequence { shadowOf(app).nextStartedService }
        for (request in requests.filter { it.`package` == PACKAGE }) {
            val kid = request.getStringExtra("kid") ?: continue
            if (!answered.add(kid)) continue
            val reply = Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", kid + token)
            request.getParcelableExtra("google.messenger", Messenger::class.java)
                ?.send(Message.obtain().apply { obj = reply })
        }
    }
}
