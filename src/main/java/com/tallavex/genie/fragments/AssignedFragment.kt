/*
 * Shows a list of general thread items fetched from the API, with pull-to-refresh and a tap that
 * opens the item in a detail screen. onCreate registers the result launcher first. onCreateView
 * inflates the layout, and initUI wires the views, builds the adapter with the stored user's
 * pegawai kode, then calls initData. initData checks the network, requests the list with the saved
 * access token, and passes the result to the adapter, to the empty-state view, or to handleError.
 * While the fragment is resumed it takes over MainActivity's search button, and it clears that
 * listener on pause and on destroy.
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

class AssignedFragment : Fragment() {

    private lateinit var detailLauncher: ActivityResultLauncher<Intent>
    private lateinit var srlAssigned: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var rvAssigned: RecyclerView
    private lateinit var adapter: GeneralAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Result launchers must be registered before the fragment starts, so this happens in
        // onCreate. The list reloads only when the detail screen returns RESULT_OK with
        // needs_refresh true; a missing result intent counts as false.
        detailLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val needsRefresh = result.data?.getBooleanExtra("needs_refresh", false) ?: false
            if (result.resultCode == Activity.RESULT_OK && needsRefresh) {
                initData()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_assigned, container, false).also {
            initUI(it)
        }
    }

    private fun initUI(view: View) {
        srlAssigned = view.findViewById(R.id.srl_assigned)
        tvEmpty     = view.findViewById(R.id.tv_empty_assigned)
        rvAssigned  = view.findViewById(R.id.rl_assigned)

        // user & pegawai dari prefs
        val user = Gson().fromJson(Preferences.getUserData(requireContext()), Pengguna::class.java)
        // The stored user must carry a pegawai with a kode, because the `!!` throws if either is
        // null and the view is then never created.
        val pegawaiKode = user.pegawai?.kode!!

        // Adapter: listener klik item -> buka detail + launch
        adapter = GeneralAdapter(
            kodePegawai = pegawaiKode,
            onItemClick = {
                val i = Intent(requireContext(), GeneralDetailActivity::class.java).apply {
                    // kirim payload memo
                    putExtra("data", Gson().toJson(it, GeneralThreadItem::class.java))
                }
                detailLauncher.launch(i)
            }
        )

        rvAssigned.layoutManager = LinearLayoutManager(requireContext())
        rvAssigned.adapter = adapter
        rvAssigned.setHasFixedSize(true)

        srlAssigned.setOnRefreshListener { initData() }

        initData()
    }

    private fun initData() {
        // With no network no request is sent, and the spinner is stopped so a pull-to-refresh does
        // not keep spinning.
        if (!Utils.isNetworkAvailable(requireContext())) {
            showSnack(getString(R.string.no_internet_message))
            srlAssigned.isRefreshing = false
            return
        }

        showLoading(true)

        // The call runs asynchronously. On Android, Retrofit delivers these callbacks on the main
        // thread, so they can touch views directly.
        APIMain.require().generalServices.list(Preferences.getAccessToken(requireContext()), 3)
            .enqueue(object : Callback<GeneralResponse> {
                override fun onResponse(
                    call: Call<GeneralResponse>,
                    response: Response<GeneralResponse>
                ) {
                    showLoading(false)
                    if (response.isSuccessful) {
                        // A null body is handled like an empty list, so the empty-state text is
                        // shown.
                        val list = response.body()?.items ?: emptyList()
                        if (list.isEmpty()) {
                            Utils.showEmpty(true, tvEmpty, rvAssigned)
                            adapter.submitList(emptyList())
                        } else {
                            Utils.showEmpty(false, tvEmpty, rvAssigned)
                            adapter.submitList(list)
                        }
                    } else {
                        handleError(response)
                    }
                }

                override fun onFailure(call: Call<GeneralResponse>, t: Throwable) {
                    showLoading(false)
                    showSnack(t.message ?: "Terjadi kesalahan")
                }
            })
    }

    private fun handleError(response: Response<GeneralResponse>) {
        showLoading(false)
        // Reading the error body can throw. Any failure gives an empty string, which matches
        // neither expiry marker.
        val raw = try { response.errorBody()?.string().orEmpty() } catch (_: Throwable) { "" }
        val expired = raw.contains("Signature has expired", true) || raw.contains("token_expired", true)

        // Logout needs both an expiry marker and a 401 or 500 status. For example, a 401 whose
        // body holds "token_expired" logs the user out, but a plain 401 falls to the last branch
        // and shows "401, <message>". A 400 shows the body's "message" field, or "Bad request"
        // when the body is not JSON with a string message.
        val msg = if ((response.code() == 401 || response.code() == 500) && expired) {
            activity?.let { Utils.forceLogoutAndGoLogin(it) }
            "Session expired. Please login again."
        } else if (response.code() == 400) {
            try { JsonParser.parseString(raw).asJsonObject.get("message").asString } catch (_: Throwable) { "Bad request" }
        } else {
            "${response.code()}, ${response.message()}"
        }
        showSnack(msg)
    }

    private fun showLoading(show: Boolean) {
        // The swipe spinner is stopped whatever the flag says, so the flag only drives the
        // activity's progress dialog.
        srlAssigned.isRefreshing = false
        (activity as? MainActivity)?.showProgressDialog(show)
    }

    private fun showSnack(message: String) {
        (activity as? MainActivity)?.let {
            // When the host is not a MainActivity, no message is shown.
            Snackbar.make(it.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun setupActions() {
        (activity as? MainActivity)?.let { ma ->
            ma.setSearchClick(
                View.OnClickListener {
                    Toast.makeText(requireContext(), "TEST RUN", Toast.LENGTH_LONG).show()
                },
                ma.ibSearch
            )
        }
    }

    /**
     * The shared search button gets this fragment's listener only while the fragment is resumed.
     */
    override fun onResume() { super.onResume(); setupActions() }
    /**
     * The listener is cleared so the activity's button no longer calls into a paused fragment.
     */
    override fun onPause()  { super.onPause();  (activity as? MainActivity)?.ibSearch?.setOnClickListener(null) }
    override fun onDestroy(){ super.onDestroy(); (activity as? MainActivity)?.ibSearch?.setOnClickListener(null) }
}
