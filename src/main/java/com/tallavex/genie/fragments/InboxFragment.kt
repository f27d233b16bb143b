/*
 * Shows the signed-in employee's inbox threads in a pull-to-refresh list and opens a detail screen
 * for a tapped thread. initUI binds the views, builds the adapter from the stored user's employee
 * code and starts the first load. initData runs again on pull-to-refresh and when the detail
 * screen returns RESULT_OK with needs_refresh set. Each response either fills the adapter or goes
 * to handleError, which turns expired sessions, 400 bodies and other codes into a snackbar. While
 * the fragment is resumed, the host's search button gets a listener, which is cleared again on
 * pause and destroy.
 */
package com.tallavex.genie.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tallavex.genie.R
import com.tallavex.genie.activities.GeneralDetailActivity
import com.tallavex.genie.activities.MainActivity
import com.tallavex.genie.adapters.GeneralAdapter
import com.tallavex.genie.helpers.Preferences
import com.tallavex.genie.helpers.Utils
import com.tallavex.genie.models.GeneralResponse
import com.tallavex.genie.models.GeneralThreadItem
import com.tallavex.genie.models.Pengguna
import com.tallavex.genie.services.APIMain
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InboxFragment : Fragment() {
    private lateinit var adapter: GeneralAdapter
    private lateinit var srlInbox: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var rvInbox: RecyclerView

    private lateinit var detailLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate because result launchers must be registered before the fragment
        // is started; the callback reloads the list only when the detail screen asks for it.
        detailLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val needsRefresh = result.data?.getBooleanExtra("needs_refresh", false) ?: false
            if (result.resultCode == Activity.RESULT_OK && needsRefresh) {
                initData()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_inbox, container, false)
        initUI(v)
        return v
    }

    private fun initUI(v: View) {
        srlInbox = v.findViewById(R.id.srl_inbox)
        tvEmpty = v.findViewById(R.id.tv_empty_inbox)
        rvInbox = v.findViewById(R.id.rl_inbox)

        // The adapter needs the employee code, so stored user data with an employee and a non-null
        // code is required; otherwise the !! throws before any view is set up.
        val pengguna = Gson().fromJson(Preferences.getUserData(requireContext()), Pengguna::class.java)
        val kodePegawai = pengguna.pegawai?.kode!!

        adapter = GeneralAdapter(kodePegawai) { item ->
            val i = Intent(requireContext(), GeneralDetailActivity::class.java)
            // The tapped item is serialized to JSON under the "data" extra and launched through
            // detailLauncher so that its result can trigger a reload.
            val itemJson = Gson().toJson(item, GeneralThreadItem::class.java)
            i.putExtra("data", itemJson)
            detailLauncher.launch(i)
        }

        rvInbox.layoutManager = LinearLayoutManager(requireContext())
        rvInbox.adapter = adapter
        rvInbox.setHasFixedSize(true)

        srlInbox.setOnRefreshListener { initData() }

        initData()
    }

    private fun initData() {
        // Offline, only a message is shown and the swipe spinner is stopped, so the list keeps
        // whatever it showed before.
        if (!Utils.isNetworkAvailable(requireContext())) {
            val text = getString(R.string.no_internet_message)
            showSnack(text)
            srlInbox.isRefreshing = false
            return
        }
        showLoading(true)
        APIMain.require().generalServices
            .list(token = Preferences.getAccessToken(requireContext()), 1)
            .enqueue(object : Callback<GeneralResponse> {
                override fun onResponse(call: Call<GeneralResponse>, response: Response<GeneralResponse>) {
                    showLoading(false)
                    if (response.isSuccessful) {
                        // A null body or null items list is treated as empty: the empty text is
                        // shown and the adapter is cleared.
                        val items = response.body()?.items.orEmpty()
                        if(items.isEmpty()) {
                            Utils.showEmpty(true, tvEmpty, rvInbox)
                            adapter.submitList(emptyList())
                        } else {
                            Utils.showEmpty(false, tvEmpty, rvInbox)
                            adapter.submitList(items)
                        }
                    } else handleError(response)
                }
                override fun onFailure(call: Call<GeneralResponse>, t: Throwable) {
                    showLoading(false)
                    showSnack(t.message ?: "Terjadi kesalahan")
                }
            })
    }

    private fun handleError(response: Response<GeneralResponse>) {
        showLoading(false)
        // Any exception while reading the error body becomes an empty string, so the expiry check
        // fails and the generic code message is shown.
        val raw = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
        // Both conditions must hold, with a case-insensitive text match; for example, a 500 whose
        // body contains "Token_Expired" logs out, while a 403 with the same body does not.
        val isExpired = (response.code() == 401 || response.code() == 500) &&
                (raw.contains("Signature has expired", true) || raw.contains("token_expired", true))
        val msg = when {
            isExpired -> {
                // Logout runs only while the fragment is attached to an activity, but the expiry
                // message is shown either way.
                activity?.let { Utils.forceLogoutAndGoLogin(it) }
                "Session expired. Please login again."
            }
            response.code() == 400 -> {
                // Expects a JSON object with a string "message" field; a parse error, a non-object
                // body or a missing field all yield "Bad request".
                runCatching {
                    JsonParser.parseString(raw).asJsonObject.get("message").asString
                }.getOrDefault("Bad request")
            }
            else -> "${response.code()}, ${response.message()}"
        }
        showSnack(msg)
    }

    private fun showLoading(show: Boolean) {
        // The swipe spinner is stopped for both values of show, so during a load only the host's
        // progress dialog indicates activity.
        srlInbox.isRefreshing = false
        (activity as? MainActivity)?.showProgressDialog(show)
    }

    /**
     * Nothing is shown when the host is not a MainActivity.
     */
    private fun showSnack(message: String) {
        (activity as? MainActivity)?.let { act ->
            Snackbar.make(act.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Gives the host's search button a handler that shows a fixed toast; it is called from
     * onResume, so the handler is installed again each time the fragment resumes.
     */
    private fun setupActions() {
        (activity as? MainActivity)?.setSearchClick({
            Toast.makeText(requireContext(), "TEST RUN", Toast.LENGTH_LONG).show()
        }, (activity as MainActivity).ibSearch)
    }

    override fun onResume() {
        super.onResume()
        setupActions()
    }

    /**
     * Clearing the listener stops the shared search button from calling into this fragment while
     * it is not resumed.
     */
    override fun onPause() {
        super.onPause()
        (activity as? MainActivity)?.ibSearch?.setOnClickListener(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        (activity as? MainActivity)?.ibSearch?.setOnClickListener(null)
    }
}
