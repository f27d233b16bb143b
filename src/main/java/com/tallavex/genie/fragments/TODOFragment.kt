/*
 * Shows a swipe-to-refresh list of thread items loaded from generalServices.list with the stored
 * access token, and opens GeneralDetailActivity for a tapped item. initUI builds the adapter and
 * list, then initData calls the API and fills the adapter or the empty view. Failed responses go
 * through handleError, which shows a snackbar or forces a logout. The list reloads when the detail
 * screen returns RESULT_OK with needs_refresh set.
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

/**
 * A simple [Fragment] subclass.
 */
class TODOFragment : Fragment() {
    private lateinit var rvTODO: RecyclerView
    private lateinit var adapter: GeneralAdapter
    private lateinit var srlTODO: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var detailLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate because the Activity Result API requires registration before the
        // fragment is started; the item click lambda in initUI relies on this field being set.
        detailLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val needsRefresh = result.data?.getBooleanExtra("needs_refresh", false) ?: false
            // A missing result Intent or extra counts as false, so the list reloads only on
            // RESULT_OK with needs_refresh true.
            if (result.resultCode == Activity.RESULT_OK && needsRefresh) {
                initData()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_todo, container, false)
        initUI(view)
        return view
    }

    private fun initUI(view: View) {
        srlTODO = view.findViewById(R.id.srl_todo)
        tvEmpty = view.findViewById(R.id.tv_empty_todo)
        rvTODO = view.findViewById(R.id.rl_todo)

        val gson = Gson()
        // If the saved user JSON has no pegawai, or that has no kode, the !! below throws a
        // NullPointerException.
        val pengguna = gson.fromJson(Preferences.getUserData(requireContext()), Pengguna::class.java)

        adapter = GeneralAdapter(kodePegawai = pengguna.pegawai?.kode!!) { item ->
            val intent = Intent(requireContext(), GeneralDetailActivity::class.java)
            // The item travels as a JSON string under "data", so the detail screen must parse it
            // back as GeneralThreadItem.
            val data = gson.toJson(item, GeneralThreadItem::class.java)
            intent.putExtra("data", data)
            detailLauncher.launch(intent)
        }

        rvTODO.layoutManager = LinearLayoutManager(requireContext())
        rvTODO.adapter = adapter
        rvTODO.setHasFixedSize(true)

        srlTODO.setOnRefreshListener { initData() }
        initData()
    }

    private fun initData() {
        // No request is sent offline; the swipe spinner is stopped here because showLoading is not
        // reached.
        if (!Utils.isNetworkAvailable(requireContext())) {
            showSnack(getString(R.string.no_internet_message))
            srlTODO.isRefreshing = false
            return
        }

        showLoading(true)

        APIMain.require().generalServices.list(Preferences.getAccessToken(requireContext()), 2)
            .enqueue(object : Callback<GeneralResponse> {
                override fun onResponse(
                    call: Call<GeneralResponse>,
                    response: Response<GeneralResponse>
                ) {
                    showLoading(false)
                    if (response.isSuccessful) {
                        // A null body or null items is handled like an empty list.
                        val list = response.body()?.items.orEmpty()
                        if (list.isEmpty()) {
                            Utils.showEmpty(true, tvEmpty, rvTODO)
                            adapter.submitList(emptyList()) // biar RV benar-benar kosong
                        } else {
                            Utils.showEmpty(false, tvEmpty, rvTODO)
                            adapter.submitList(list)
                        }
                    } else {
                        handleError(response)
                    }
                }

                override fun onFailure(
                    call: Call<GeneralResponse>,
                    t: Throwable
                ) {
                    showLoading(false)
                    showSnack(t.message ?: "Terjadi kesalahan")
                }
            })
    }

    private fun handleError(response: Response<GeneralResponse>) {
        showLoading(false)
        // The error body is read once and reused below; a read failure gives an empty string, so
        // the expiry check is false and a 400 falls back to "Bad request".
        val raw = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
        val isExpired = raw.contains("Signature has expired", true) ||
                raw.contains("token_expired", true)

        // Logout needs both a 401 or 500 status and an expiry phrase in the body; for example, a
        // 401 without either phrase falls to the last branch and shows "401, " plus the status
        // message.
        val msg = if ((response.code() == 401 || response.code() == 500) && isExpired) {
            activity?.let { Utils.forceLogoutAndGoLogin(it) }
            "Session expired. Please login again."
        } else if(response.code() == 400) {
            // Takes the top-level "message" field; a missing field, a non-object body or invalid
            // JSON all give "Bad request".
            runCatching { JsonParser.parseString(raw).asJsonObject["message"].asString }.getOrDefault("Bad request")
        } else {
            "${response.code()}, ${response.message()}"
        }
        showSnack(msg)
    }

    private fun showLoading(show: Boolean) {
        // Stops the swipe spinner even when show is true, leaving the activity's progress dialog
        // as the loading indicator.
        srlTODO.isRefreshing = false
        (activity as? MainActivity)?.showProgressDialog(show)
    }

    private fun showSnack(message: String) {
        (activity as? MainActivity)?.let {
            // Nothing is shown when the host is not a MainActivity.
            Snackbar.make(it.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun setupActions() {
        (activity as? MainActivity)?.setSearchClick(
            {
                Toast.makeText(requireContext(), "TEST RUN", Toast.LENGTH_LONG).show()
            },
            (activity as MainActivity).ibSearch
        )
    }

    override fun onResume() {
        super.onResume()
        // The search action is set on each resume and its click listener is cleared in onPause, so
        // it is attached to the activity's ibSearch button only while this fragment is resumed.
        setupActions()
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainActivity)?.ibSearch?.setOnClickListener(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        (activity as? MainActivity)?.ibSearch?.setOnClickListener(null)
    }
}
