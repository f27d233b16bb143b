/*
 * Shows the signed-in employee's name, job title and a gender icon, read from the stored user
 * JSON, and offers logout. initUI reads the stored user once. The logout button calls the server
 * and then runs the local logout whatever the outcome.
 */
package com.tallavex.genie.activities

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.tallavex.genie.R
import com.tallavex.genie.helpers.Preferences
import com.tallavex.genie.helpers.Utils
import com.tallavex.genie.models.Message
import com.tallavex.genie.models.Pengguna
import com.tallavex.genie.services.APIMain
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Profile of the stored user, with logout.
 */
class MoreActivity : BaseActivity() {
    private lateinit var ibBack: ImageButton
    private lateinit var sivEmployee: ShapeableImageView
    private lateinit var tvName: TextView
    private lateinit var tvJobDesk: TextView
    private lateinit var btLogout: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more)
        initUI()
        setupActions()
    }

    private fun initUI() {
        ibBack = findViewById(R.id.ib_back_more)
        sivEmployee = findViewById(R.id.siv_employee_more)
        tvName = findViewById(R.id.tv_name_more)
        tvJobDesk = findViewById(R.id.tv_jobdesk_more)
        btLogout = findViewById(R.id.bt_logout_more)

        // Ambil userData (Pengguna) tersimpan
        val pegawai = Gson().fromJson(Preferences.getUserData(this), Pengguna::class.java)?.pegawai
        tvName.text = pegawai?.nama.orEmpty()
        tvJobDesk.text = pegawai?.jabatan?.nama ?: "-"
        val isFemale = Utils.isFemale(pegawai?.id_kelamin)
        sivEmployee.setImageResource(if (isFemale) R.drawable.ic_woman else R.drawable.ic_man)
    }

    private fun setupActions() {
        // System back and the header button both go to handleBackPress with 0.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress(0)
            }
        })
        ibBack.setOnClickListener { handleBackPress(0) }
        btLogout.setOnClickListener { logout() }
    }

    private fun logout() {
        showProgressDialog(true)
        // The progress dialog stays up until the call ends. Retrofit calls onResponse for any HTTP
        // answer, error codes included, and onFailure for network errors. Both close the dialog
        // and force the local logout, so the user is signed out here even when the server call
        // fails.
        APIMain.require().accountServices.logoutDynamic("logout", Preferences.getAccessToken(this))
            .enqueue(object : Callback<Message> {
                override fun onResponse(call: Call<Message>, response: Response<Message>) {
                    showProgressDialog(false)
                    Utils.forceLogoutAndGoLogin(this@MoreActivity)
                }

                override fun onFailure(call: Call<Message>, t: Throwable) {
                    showProgressDialog(false)
                    Utils.forceLogoutAndGoLogin(this@MoreActivity)
                }
            })
    }
}
