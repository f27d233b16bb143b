/*
 * Base class for the app's activities. Each instance owns one loading dialog, which is built in
 * onCreate and then shown or hidden through showProgressDialog. It also provides helpers for
 * swapping fragments, starting activities with custom animations, checking notification permission
 * and closing with a transition. A subclass must call super.onCreate before it uses
 * showProgressDialog; until then the dialog is null and the nullable calls do nothing.
 */
package com.tallavex.genie.activities

import android.Manifest
import android.app.ActivityOptions
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.tallavex.genie.R

open class BaseActivity : AppCompatActivity() {
    /**
     * The dialog belongs to this activity instance and stays null until onCreate runs.
     */
    private var loadingDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize loading dialog only once
        if (loadingDialog == null) {
            loadingDialog = Dialog(this).apply {
                // A transparent window background means only the content of the loading_dialog
                // layout is drawn.
                window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setContentView(R.layout.loading_dialog)
            }
        }
    }

    /**
     * Replaces whatever sits in frameLayout_Container, so the subclass layout must contain that
     * id. No back-stack entry is added, so back does not return to the previous fragment.
     */
    fun loadFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().run {
            replace(R.id.frameLayout_Container, fragment)
            commit()
        }
    }

    /**
     * The type argument picks the animation: 1 (the default) gives loader_circle, 2 gives
     * loader_send, and any other value gives loading. Calling show while the dialog is already
     * visible only swaps and restarts the animation; it does not show the dialog a second time.
     * Nothing is shown while the activity is finishing.
     */
    fun showProgressDialog(show: Boolean, type: Int = 1) {
        if (show) {
            if (!isFinishing) {
                val animView = loadingDialog?.findViewById<LottieAnimationView>(R.id.lottieLoading)
                val path = when (type) {
                    1 -> "lottie/loader_circle.json"
                    2 -> "lottie/loader_send.json"
                    else -> "lottie/loading.json"
                }
                animView?.apply {
                    setAnimation(path)
                    repeatCount = LottieDrawable.INFINITE
                    playAnimation()
                }
                loadingDialog?.setCanceledOnTouchOutside(false)
                if (loadingDialog?.isShowing != true) {
                    loadingDialog?.show()
                }
            }
        } else {
            // Any exception from dismissing is printed instead of thrown, so callers such as
            // network callbacks can always ask to hide the dialog.
            try {
                if (loadingDialog?.isShowing == true) {
                    loadingDialog?.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun navigateTo(target: Class<*>, enterAnim: Int, exitAnim: Int) {
        val intent = Intent(this, target)
        val options = ActivityOptions.makeCustomAnimation(this, enterAnim, exitAnim)
        startActivity(intent, options.toBundle())
    }

    /**
     * Returns true only when notifications are enabled for the app and, on API 33 or higher, the
     * POST_NOTIFICATIONS runtime permission is granted. Below API 33, the app-level setting alone
     * decides.
     */
    fun arePushNotificationsEnabled(context: Context): Boolean {
        val appEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!appEnabled) return false
        return if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }


    fun setSearchClick(listener: View.OnClickListener?, ibSearch: ImageView) {
        ibSearch.setOnClickListener(listener)
    }

    /**
     * With stat 5, LoginActivity is started before this activity finishes, so the user lands on
     * login. Any other value only closes this activity. The left_in/right_out transition is
     * requested after finish.
     */
    fun handleBackPress(stat: Int = 0) {
        if (stat == 5) {
            navigateTo(LoginActivity::class.java, R.anim.right_in, R.anim.left_out)
        }
        finish()
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }
}
