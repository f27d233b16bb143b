/*
 * Runs the sign-in screen. A button click checks both fields and the network, posts the
 * credentials as JSON to the login call, and keeps a successful reply in pendingUserData. The flow
 * then waits on notification permission. On Android 13 and up that may mean an explanation dialog
 * and then a system prompt, whose result returns through the launcher registered in onCreate. Each
 * outcome with a stored reply reaches proceedAfterPermission, which saves the tokens and user
 * JSON, moves the push topic subscription to the user's kode, and opens MainActivity once that
 * topic work ends.
 */
package com.tallavex.genie.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.tallavex.genie.R
import com.tallavex.genie.helpers.Preferences
import com.tallavex.genie.helpers.Utils
import com.tallavex.genie.models.Login
import com.tallavex.genie.services.APIMain
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : BaseActivity() {
    private val notificationPermission = Manifest.permission.POST_NOTIFICATIONS
    private lateinit var btLogin: Button
    private lateinit var tietUsername: TextInputEditText
    private lateinit var tietPassword: TextInputEditText
    private lateinit var tvForgotPassword: TextView
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var handler: Handler
    /**
     * Time in milliseconds of the last back press that showed the exit toast; zero means none yet,
     * so the first press never exits.
     */
    private var backPressedTime: Long = 0
    /**
     * Holds the login reply across the asynchronous permission steps, because the launcher
     * callback and dialog buttons cannot receive it as an argument. It is cleared once the reply
     * has been stored.
     */
    var pendingUserData: Login? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initUI()
    }

    private fun initUI() {
        tietUsername = findViewById(R.id.tiet_username_login)
        tietPassword = findViewById(R.id.tiet_password_login)
        tvForgotPassword = findViewById(R.id.tv_forgot_password_login)
        btLogin = findViewById(R.id.bt_login)
        // Created before the launcher is registered, because the launcher's callback reaches
        // showCustomNotificationDialog, which posts through this handler.
        handler = Handler(Looper.getMainLooper())

        // registerForActivityResult must be called before the activity is started, and running it
        // from onCreate meets that rule.
        initializePermissionLaunchers()
        setupActions()
    }

    private fun initializePermissionLaunchers() {
        notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                Log.d("NotificationPermission", "Push notification permission granted")
                showCustomNotificationDialog(true)
            } else {
                Log.w("NotificationPermission", "Push notification permission denied")
                showCustomNotificationDialog(false)
            }
            // Without a stored reply there is nothing to save, so the progress dialog is closed
            // and an error snackbar is shown instead of continuing.
            pendingUserData?.let { proceedAfterPermission(it) } ?: run {
                showProgressDialog(false)
                Snackbar.make(findViewById(android.R.id.content), "Authentication error, please try again", Snackbar.LENGTH_LONG).show()
            }
        }
    }

    private fun setupActions() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Example: a press at 10000 ms stores that time; a second press at 11500 ms passes
                // because 12000 > 11500, so every activity in the task closes. A second press at
                // 12500 ms only shows the toast again and restarts the window.
                if (backPressedTime + 2000 > System.currentTimeMillis()) {
                    finishAffinity()
                } else {
                    Toast.makeText(this@LoginActivity, "Tekan Sekali Lagi Untuk Keluar", Toast.LENGTH_SHORT).show()
                    backPressedTime = System.currentTimeMillis()
                }
            }
        })

        btLogin.setOnClickListener {
            val username = tietUsername.text.toString().trim()
            // This trims only characters at or below the space code, such as spaces and control
            // characters, while the username uses the general whitespace trim.
            val password = tietPassword.text.toString().trim { it <= ' ' }
            // If either field is empty after trimming, the click does nothing and shows no
            // message.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                // Checked before the progress dialog opens, so an offline click only shows the
                // snackbar.
                if (!Utils.isNetworkAvailable(this)) {
                    showProgressDialog(false)
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.no_internet_message), Snackbar.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                showProgressDialog(true)
                val paramObject = JSONObject().apply {
                    put("username", username)
                    put("password", password)
                }
                val body = paramObject.toString().toRequestBody("application/json".toMediaType())
                val call = APIMain.require().accountServices.login(body)
                call.enqueue(object : Callback<Login> {
                    override fun onResponse(call: Call<Login>, response: Response<Login>) {
                        if (response.isSuccessful) {
                            response.body()?.let {
                                // The reply is stored before the permission check, because that
                                // check and its dialogs finish later on their own callbacks.
                                pendingUserData = it
                                checkNotificationPermission()
                            }
                        } else {
                            showProgressDialog(false)
                            // A 400 shows the "message" field from the JSON error body, or "Bad
                            // Request" if the body is empty, not JSON, or has no message. Other
                            // codes show text like "500, Internal Server Error".
                            val msg = if (response.code() == 400) {
                                val raw = response.errorBody()?.string()
                                if (!raw.isNullOrEmpty()) runCatching { JsonParser.parseString(raw).asJsonObject.get("message").asString }.getOrDefault("Bad Request") else "Bad Request"
                            } else "${response.code()}, ${response.message()}"
                            Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show()
                            // string() above reads the error body, and it is closed here after the
                            // message has been built.
                            response.errorBody()?.close()
                        }
                    }
                    override fun onFailure(call: Call<Login>, t: Throwable) {
                        showProgressDialog(false)
                        Snackbar.make(findViewById(android.R.id.content), t.message.toString(), Snackbar.LENGTH_LONG).show()
                    }
                })
            }
        }
    }

    internal fun checkNotificationPermission() {
        // Notification permission is requested at runtime only from Android 13 (TIRAMISU). Older
        // versions go straight on with the stored reply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, notificationPermission) != PackageManager.PERMISSION_GRANTED) {
                Log.d("NotificationPermission", "Showing notification explanation dialog")
                showNotificationExplanationDialog()
            } else {
                Log.d("NotificationPermission", "Push notification permission already granted")
                showCustomNotificationDialog(true)
                pendingUserData?.let { proceedAfterPermission(it) }
            }
        } else {
            Log.d("NotificationPermission", "No notification permission required for Android < 13")
            pendingUserData?.let { proceedAfterPermission(it) }
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the flow always continues through
     * one of its two buttons. Allow hands off to the system prompt, and the result returns in the
     * launcher callback. Not now continues directly without asking.
     */
    private fun showNotificationExplanationDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.enable_push_notifications))
            .setMessage(getString(R.string.notification_explanation))
            .setPositiveButton(getString(R.string.allow_notifications)) { dialog, _ ->
                dialog.dismiss()
                Log.d("NotificationPermission", "Requesting notification permission")
                notificationPermissionLauncher.launch(notificationPermission)
            }
            .setNegativeButton(getString(R.string.not_now)) { dialog, _ ->
                dialog.dismiss()
                Log.w("NotificationPermission", "User declined notification permission")
                showCustomNotificationDialog(false)
                pendingUserData?.let { proceedAfterPermission(it) }
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Both branches post the snackbar through the main-thread handler, so the calls queued here
     * are the ones onDestroy removes.
     */
    private fun showCustomNotificationDialog(isGranted: Boolean) {
        if (isGranted) {
            // Post UI updates to main thread
            handler.post {
                val snackbar = Snackbar.make(findViewById(android.R.id.content), "Notifikasi push sudah diaktifkan! Anda akan menerima pembaruan penting.", Snackbar.LENGTH_SHORT)
                snackbar.show()
            }
        } else {
            // Post UI updates to main thread
            handler.post {
                val snackbar = Snackbar.make(findViewById(android.R.id.content), "Notifikasi dinonaktifkan. Anda bisa mengaktifkannya nanti di Pengaturan.", Snackbar.LENGTH_SHORT)
                snackbar.show()
            }
        }
    }

    private fun proceedAfterPermission(userData: Login) {
        showProgressDialog(false)
        // The tokens are stored with the Bearer prefix already added. A login reply with
        // access_token abc is saved as "Bearer abc".
        Preferences.setAccessToken(this, "Bearer " + userData.access_token)
        Preferences.setRefreshToken(this, "Bearer " + userData.refresh_token)
        val gson = Gson()
        // The user object is saved as one Gson JSON string rather than as separate preference
        // fields.
        val data = gson.toJson(userData.user)
        Preferences.setUserData(this, data)

        // FCM: subscribe new topic = kode, unsubscribe old topic (jika ada)
        setupFCMAndLogin(userData)
        // Cleared after setupFCMAndLogin starts. That method works only from its userData
        // argument, so its pending FCM callbacks are not affected by this.
        pendingUserData = null
    }

    private fun setupFCMAndLogin(userData: Login) {
        // The push topic is the user's kode as trimmed text. A blank topic skips all FCM calls and
        // finishes login immediately.
        val newTopic = userData.user.kode.toString().trim()
        if (newTopic.isBlank()) {
            Log.w("FCM", "newTopic blank, skip subscribe")
            completeLoginProcess()
            return
        }

        // This is the topic saved by the last successful subscribe, and it is compared with the
        // new one to decide whether to unsubscribe.
        val oldTopic = Preferences.getLastFcmTopic(this).trim()

        // The token result is only logged. Subscription continues whether or not fetching the
        // token succeeded.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("FCM", "Token: ${task.result}")
                } else {
                    Log.w("FCM", "Failed to get token", task.exception)
                }

                val doSubscribeNew = {
                    FirebaseMessaging.getInstance().subscribeToTopic(newTopic)
                        .addOnCompleteListener { t ->
                            Log.d("FCM", "subscribe topic=$newTopic success=${t.isSuccessful} err=${t.exception}")
                            // The topic is remembered only when subscribing succeeds, but login
                            // completes either way, so a failed subscribe leaves the older topic
                            // recorded.
                            if (t.isSuccessful) Preferences.setLastFcmTopic(this, newTopic)
                            completeLoginProcess()
                        }
                }

                // Example: with old topic A1 and new topic B2, A1 is unsubscribed first and then
                // B2 is subscribed. If both are B2, or none was saved, the code subscribes
                // directly.
                if (oldTopic.isNotBlank() && oldTopic != newTopic) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(oldTopic)
                        .addOnCompleteListener { t ->
                            Log.d("FCM", "unsubscribe oldTopic=$oldTopic success=${t.isSuccessful} err=${t.exception}")
                            // lanjut subscribe new walaupun unsubscribe gagal (token error dll)
                            doSubscribeNew()
                        }
                } else {
                    doSubscribeNew()
                }
            }
    }

    private fun completeLoginProcess() {
        showProgressDialog(false)
        // This runs either from the FCM subscribe callback or straight from the blank-topic
        // branch, which makes it the single exit point of a successful login.
        navigateTo(MainActivity::class.java, R.anim.right_in, R.anim.left_out)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes any snackbar posts still queued on the handler, so none runs after the activity
        // is destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
