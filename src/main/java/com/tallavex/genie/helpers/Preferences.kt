/*
 * Holds the server base URLs and a small key-value store built on SharedPreferences. apiUrl and
 * uploadUrl read the genie.server system property on every access and fall back to the constants
 * when it is unset. Tokens and the user string go through preferences() into the genieData file.
 * The last FCM topic lives in a separate file named prefs, so clearAll leaves it alone. Writes use
 * the androidx edit extension, which applies them asynchronously.
 */
package com.tallavex.genie.helpers

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object Preferences {
    const val API_URL = "https://192.168.1.22:5000/api/"

    const val BASE_UPLOAD_URL = "https://backend.example/uploads"
    const val PROFILE_PICTURE_URL = "https://backend.example/profile_picture"

    /** The server setting: the system property genie.server (e.g. http://127.0.0.1:5000) points the API and the uploads at that host. */
    private val server: String? get() = System.getProperty("genie.server")
    /**
     * The property is read again on each access, so setting it at runtime takes effect on the next
     * call.
     */
    val apiUrl: String get() = server?.let { "$it/api/" } ?: API_URL
    val uploadUrl: String get() = server?.let { "$it/uploads" } ?: BASE_UPLOAD_URL

    const val PREFS_NAME = "genieData"
    private const val ACCESS_TOKEN = "accessToken"
    private const val REFRESH_TOKEN = "refreshToken"
    private const val USER = "user"

    private const val KEY_LAST_FCM_TOPIC = "last_fcm_topic"

    /**
     * A missing key and a stored null both come back as the empty string, which the logout code
     * treats as no topic.
     */
    fun getLastFcmTopic(ctx: Context): String =
        ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            .getString(KEY_LAST_FCM_TOPIC, "") ?: ""

    fun setLastFcmTopic(ctx: Context, topic: String) {
        ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            .edit { putString(KEY_LAST_FCM_TOPIC, topic) }
    }


    fun preferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )
    }

    // --- Set data ---
    fun setRefreshToken(context: Context, value: String?) {
        // Passing null stores null, which SharedPreferences treats as removing the key, so later
        // reads return null.
        preferences(context).edit {
            putString(REFRESH_TOKEN, value)
        }
    }

    fun setAccessToken(context: Context, value: String?) {
        preferences(context).edit {
            putString(ACCESS_TOKEN, value)
        }
    }

    // --- Ambil data ---
    fun getAccessToken(context: Context): String? {
        // Null when no token has been saved, or after clearAll.
        return preferences(context).getString(ACCESS_TOKEN, null)
    }

    fun getRefreshToken(context: Context): String? {
        return preferences(context).getString(REFRESH_TOKEN, null)
    }

    fun setUserData(context: Context, value: String?) {
        preferences(context).edit {
            putString(USER, value)
        }
    }

    fun getUserData(context: Context): String? {
        return preferences(context).getString(USER, null)
    }

    /**
     * Empties only genieData: tokens and user data go, while the FCM topic in the prefs file
     * stays.
     */
    fun clearAll(context: Context) {
        preferences(context).edit {
            clear()
        }
    }
}
