/*
 * Shows the thread items returned by the general service's list call in a swipe-to-refresh list.
 * initUI builds the adapter from the stored user's employee code, then triggers the first load.
 * initData checks the network, calls the API, and fills or empties the list. Error responses go to
 * handleError, which may force a logout. Returning from the detail screen with a needs_refresh
 * flag reloads the list.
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

class ArchiveFragment : Fragment() {

    private lateinit var srlArchive: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var rvArchive: RecyclerView
    private lateinit var adapter: GeneralAdapter

    /**
     * This is registered once in onCreate, before the fragment reaches STARTED, which the activity
     * result API requires.
     */
    private lateinit var detailLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        detailLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val needsRefresh = res.data?.getBooleanExtra("needs_refresh", false) ?: false
            // A reload happens only when the result is RESULT_OK and needs_refresh is true. A
            // missing intent or extra counts as false, so plain back navigation does not refetch.
            if (res.resultCode == Activity.RESULT_OK && needsRefresh) initData()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_archive, container, false)
        initUI(v)
        return v
    }

    private fun initUI(root: View) {
        srlArchive = root.findViewById(R.id.srl_archive)
        tvEmpty = root.findViewById(R.id.tv_empty_archive)
        rvArchive = root.findViewById(R.id.rl_archive)

        val gson = Gson()
        // initUI expects Preferences to hold user JSON whose pegawai has a code, and that code is
        // handed to the adapter.
        val user = gson.fromJson(
            Preferences.getUserData(requireContext()),
            Pengguna::class.java
        )

        adapter = GeneralAdapter(
            kodePegawai = user.pegawai?.kode!!,
            onItemClick = { item ->
                val intent = Intent(requireContext(), GeneralDetailActivity::class.java).apply {
                    // The clicked item travels to the detail screen as a JSON string in the data
                    // extra, serialized with the GeneralThreadItem type.
                    putExtra("data", Gson().toJson(item, GeneralThreadItem::class.java))
                }
                detailLauncher.launch(intent)
            }
        )

        rvArchive.layoutManager = LinearLayoutManager(requireContext())
        rvArchive.adapter = adapter
        rvArchive.setHasFixedSize(true)

        srlArchive.setOnRefreshListener { initData() }
        // The first load runs after the adapter is attached, so the response callback always has a
        // list to fill.
        initData()
    }

    private fun initData() {
        val ctx = requireContext()
        // When offline, no request is made and the refresh spinner is stopped, so a
        // pull-to-refresh does not keep spinning.
        if (!Utils.isNetworkAvailable(ctx)) {
            showSnack(getString(R.string.no_internet_message))
            srlArchive.isRefreshing = false
            return
        }
        showLoading(true)

        // Retrofit's enqueue delivers callbacks on the Android main thread, so the callbacks below
        // update views directly.
        APIMain.require().generalServices.list(
            Preferences.getAccessToken(ctx),
            4
        ).enqueue(object : Callback<GeneralResponse> {
            override fun onResponse(call: Call<GeneralResponse>, response: Response<GeneralResponse>) {
                showLoading(false)
                if (response.isSuccessful) {
                    // A null body counts as an empty result. An empty result shows the empty text
                    // and clears any rows left from a previous load.
                    val items = response.body()?.items ?: emptyList()
                    if (items.isEmpty()) { Utils.showEmpty(true, tvEmpty, rvArchive); adapter.submitList(emptyList()) }
                    else { Utils.showEmpty(false, tvEmpty, rvArchive); adapter.submitList(items) }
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
        // The error body is read once here. Any failure while reading it yields an empty string,
        // which matches neither expiry marker.
        val raw = try { response.errorBody()?.string().orEmpty() } catch (_: Throwable) { "" }
        val expired = raw.contains("Signature has expired", true) || raw.contains("token_expired", true)
        val msg =
            if ((response.code() == 401 || response.code() == 500) && expired) {
                activity?.let { Utils.forceLogoutAndGoLogin(it) }
                "Session expired. Please login again."
            } else if (response.code() == 400) {
                try { JsonParser.parseString(raw).asJsonObject["message"].asString } catch (_: Throwable) { "Bad request" }
            } else
                "${response.code()}, ${response.message()}"
        showSnack(msg)
    }

    private fun showLoading(show: Boolean) {
        // The swipe spinner is stopped on both show and hide, so only MainActivity's progress
        // dialog reflects loading.
        srlArchive.isRefreshing = false
        (activity as? MainActivity)?.showProgressDialog(show)
    }

    private fun showSnack(message: String) {
        // When the host is not a MainActivity, the message is not shown at all.
        val root = (activity as? MainActivity)
        root?.let { Snackbar.make(it.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show() }
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.setSearchClick(View.OnClickListener {
            Toast.makeText(requireContext(), "TEST RUN", Toast.LENGTH_LONG).show()
        }, (activity as MainActivity).ibSearch)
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
