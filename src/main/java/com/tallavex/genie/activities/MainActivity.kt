/*
 * Hosts a five-tab bottom navigation that swaps fragments, highlights the chosen tab, and shows
 * the search button only on the inbox tab. initUI looks up the views, builds three arrays in the
 * same tab order, and on a fresh start opens the inbox. onClick maps each tab id to its fragment,
 * its highlight and its search visibility, and setSelected walks the arrays by index. The add
 * button opens a dialog that starts with one "Custom" entry and adds communication types fetched
 * from the API; errors become a snackbar, and expired tokens force a logout.
 */
package com.tallavex.genie.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tallavex.genie.R
import com.tallavex.genie.adapters.AddActionAdapter
import com.tallavex.genie.fragments.ArchiveFragment
import com.tallavex.genie.fragments.AssignedFragment
import com.tallavex.genie.fragments.DashboardFragment
import com.tallavex.genie.fragments.InboxFragment
import com.tallavex.genie.fragments.TODOFragment
import com.tallavex.genie.helpers.Preferences
import com.tallavex.genie.helpers.Utils
import com.tallavex.genie.models.AddActionItem
import com.tallavex.genie.models.Komunikasi
import com.tallavex.genie.services.APIMain
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParser

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : BaseActivity(), View.OnClickListener {
    private lateinit var llDashboard: LinearLayout
    private lateinit var llInbox: LinearLayout
    private lateinit var llTodo: LinearLayout
    private lateinit var llAssigned: LinearLayout
    private lateinit var llArchive: LinearLayout
    private lateinit var ivDashboard: ImageView
    private lateinit var ivInbox: ImageView
    private lateinit var ivTodo: ImageView
    private lateinit var ivAssigned: ImageView
    private lateinit var ivArchive: ImageView
    private lateinit var tvDashboard: TextView
    private lateinit var tvInbox: TextView
    private lateinit var tvTodo: TextView
    private lateinit var tvAssigned: TextView
    private lateinit var tvArchive: TextView

    private lateinit var layouts: Array<LinearLayout>
    private var imageViews: Array<ImageView>? = null
    private var textViews: Array<TextView>? = null
    /**
     * One instance per tab, kept so that onClick passes the same object to loadFragment each time
     * that tab is chosen.
     */
    private var dashboardFragment = DashboardFragment()
    private var inboxFragment = InboxFragment()
    private var todoFragment = TODOFragment()
    private var assignedFragment = AssignedFragment()
    private var archiveFragment = ArchiveFragment()

    lateinit var ibSearch: ImageButton
    lateinit var ibAdd: ImageButton
    lateinit var ibMenu: ImageButton


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initUI(savedInstanceState)
    }

    private fun initUI(savedInstanceState: Bundle?) {
        llDashboard = findViewById(R.id.ll_dashboard_bottom_navigation)
        ivDashboard = findViewById(R.id.iv_dashboard_bottom_navigation)
        tvDashboard = findViewById(R.id.tv_dashboard_bottom_navigation)

        llInbox = findViewById(R.id.ll_inbox_bottom_navigation)
        ivInbox = findViewById(R.id.iv_inbox_bottom_navigation)
        tvInbox = findViewById(R.id.tv_inbox_bottom_navigation)

        llTodo = findViewById(R.id.ll_todo_bottom_navigation)
        ivTodo = findViewById(R.id.iv_todo_bottom_navigation)
        tvTodo = findViewById(R.id.tv_todo_bottom_navigation)

        llAssigned = findViewById(R.id.ll_assigned_bottom_navigation)
        ivAssigned = findViewById(R.id.iv_assigned_bottom_navigation)
        tvAssigned = findViewById(R.id.tv_assigned_bottom_navigation)

        llArchive = findViewById(R.id.ll_archive_bottom_navigation)
        ivArchive = findViewById(R.id.iv_archive_bottom_navigation)
        tvArchive = findViewById(R.id.tv_archive_bottom_navigation)

        ibSearch= findViewById(R.id.ib_search_main)
        ibAdd= findViewById(R.id.ib_add_aksi_main)
        ibMenu= findViewById(R.id.ib_settings_main)

        // The order here must match across all three arrays, or setSelected will style one tab's
        // layout with another tab's icon and label.
        layouts = arrayOf(llDashboard, llInbox, llTodo, llAssigned, llArchive)
        imageViews = arrayOf(ivDashboard, ivInbox, ivTodo, ivAssigned, ivArchive)
        textViews = arrayOf(tvDashboard, tvInbox, tvTodo, tvAssigned, tvArchive)

        // All five tabs share this activity as their listener, and onClick tells them apart by
        // view id.
        for (navigationItem in layouts) {
            navigationItem.setOnClickListener(this)
        }

        // initial fragment loaded only once
        if (savedInstanceState == null) {
            dashboardFragment = DashboardFragment()
            inboxFragment = InboxFragment()
            todoFragment = TODOFragment()
            assignedFragment = AssignedFragment()
            archiveFragment = ArchiveFragment()
            // The inbox is the starting tab, so this matches onClick's inbox branch: inbox
            // fragment, inbox highlighted, search visible. When savedInstanceState is not null,
            // this block is skipped, and no tab styling or search visibility is set here.
            loadFragment(inboxFragment)
            ibSearch.visibility= View.VISIBLE
            setSelected(llInbox)
        }

        // Runs whether or not there is saved state, so the add and menu buttons always get their
        // listeners.
        setupActions()
    }

    private fun setupActions() {
        ibAdd.setOnClickListener { showAddActionDialog() }
        ibMenu.setOnClickListener { startActivity(Intent(this, MoreActivity::class.java)) }
    }

    /**
     * Reduces a tab to a grey icon only. It gets new layout params with weight 0.8, no background
     * and a hidden label. The icon is tinted with MULTIPLY, whereas enable uses the
     * single-argument setColorFilter, which defaults to SRC_ATOP.
     */
    private fun disableTab(linearLayout: LinearLayout, imageView: ImageView, textView: TextView) {
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        params.weight = 0.8F
        params.gravity = Gravity.CENTER
        linearLayout.layoutParams = params

        linearLayout.background = null
        textView.visibility = View.GONE
        imageView.background = null

        imageView.setColorFilter(
            ContextCompat.getColor(
                this,
                R.color.textColorSecondary
            ), PorterDuff.Mode.MULTIPLY
        )
    }

    /**
     * Both states use the same weight 0.8 and WRAP_CONTENT width. The selected tab is wider only
     * because its label is visible, and it also gets the bg_bottom background.
     */
    private fun enable(linearLayout: LinearLayout, imageView: ImageView, textView: TextView) {
        linearLayout.background = ContextCompat.getDrawable(this, R.drawable.bg_bottom)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        params.weight = 0.8F
        params.gravity = Gravity.CENTER
        linearLayout.layoutParams = params

        imageView.setColorFilter(
            ContextCompat.getColor(
                this,
                R.color.colorBlack
            )
        )
        textView.visibility = View.VISIBLE
        textView.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.colorPrimaryDark
            )
        )
    }

    /**
     * Compares views by reference. For example, setSelected(llTodo) enables index 2 and disables
     * indices 0, 1, 3 and 4. The !! calls throw if this runs before initUI has filled the arrays.
     */
    private fun setSelected(selectedTab: LinearLayout) {
        for (i in layouts.indices) {
            val linearLayout = layouts[i]
            val imageView = imageViews!![i]
            val textView = textViews!![i]
            if (linearLayout == selectedTab) {
                enable(linearLayout, imageView, textView)
            } else {
                disableTab(linearLayout, imageView, textView)
            }
        }
    }

    override fun onClick(view: View?) {
        // A null view throws here. Ids not listed below are ignored, and search is made visible
        // only for the inbox.
        when (view!!.id) {
            R.id.ll_dashboard_bottom_navigation -> {
                loadFragment(dashboardFragment)
                setSelected(llDashboard)
                ibSearch.visibility= View.GONE
            }
            R.id.ll_inbox_bottom_navigation -> {
                loadFragment(inboxFragment)
                setSelected(llInbox)
                ibSearch.visibility = View.VISIBLE
            }
            R.id.ll_todo_bottom_navigation -> {
                loadFragment(todoFragment)
                setSelected(llTodo)
                ibSearch.visibility = View.GONE
            }
            R.id.ll_assigned_bottom_navigation -> {
                loadFragment(assignedFragment)
                setSelected(llAssigned)
                ibSearch.visibility = View.GONE
            }
            R.id.ll_archive_bottom_navigation -> {
                loadFragment(archiveFragment)
                setSelected(llArchive)
                ibSearch.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Tampilkan prompt hanya jika user login + notif OFF
        if (Preferences.getUserData(this) != null && !arePushNotificationsEnabled(this)) {
            showNotificationDisabledPrompt()
        }
    }

    private fun showNotificationDisabledPrompt() {
        Snackbar.make(
            findViewById(android.R.id.content),
            "Notifikasi sedang nonaktif. Aktifkan agar dapat pembaruan penting.",
            Snackbar.LENGTH_LONG
        )
            .setAction("Pengaturan") { openAppNotificationSettings() }
            .show()
    }
    private fun openAppNotificationSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        // EXTRA_APP_PACKAGE makes the settings screen open on this app's own notification page.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        startActivity(intent)
    }

    /**
     * The dialog appears first with only the Custom entry. The request below then fills in more
     * entries, and the same actions list is shared between the adapter and the callback.
     */
    private fun showAddActionDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_add_action, null)
        val rv = view.findViewById<RecyclerView>(R.id.rvActions)

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()

        // Id 0 marks the custom entry. The click handler sends any item with id 0 to the custom
        // screen, and any other id to the template screen.
        val actions = mutableListOf(AddActionItem(0, "Custom"))

        val adapter = AddActionAdapter(actions) { item ->
            dialog.dismiss()
            if (item.id == 0)
                startActivity(Intent(this, AddCustomActionActivity::class.java))

            else {
                val intent = Intent(this, AddTemplateActionActivity::class.java)
                val gson = Gson()
                // The whole selected item is passed on as a JSON string under the "data" extra.
                val json = gson.toJson(item)
                intent.putExtra("data", json)
                startActivity(intent)
            }
        }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        dialog.show()

        APIMain.require().selectionServices.komunikasi(Preferences.getAccessToken(this))
            .enqueue(object : Callback<ArrayList<Komunikasi>> {
                override fun onResponse(
                    call: Call<ArrayList<Komunikasi>>,
                    response: Response<ArrayList<Komunikasi>>
                ) {
                    if (response.isSuccessful) {
                        // A successful response with a null body counts as empty, so only Custom
                        // stays in the list.
                        val data = response.body() ?: emptyList<Komunikasi>()
                        for(komunikasi in data){
                            actions.add(AddActionItem(komunikasi.kode, komunikasi.komunikasi, komunikasi.id_tentang, komunikasi.id_tipe_komunikasi, komunikasi.komunikasi_detail))
                        }
                        // sortBy reorders actions in place, and that is the list the adapter was
                        // built with.
                        // Example: ids [0, 7, 3] become [0, 3, 7].
                        if(actions.size>1) actions.sortBy {
                            it.id
                        }

                        // A full refresh is used because the callback has both appended items and
                        // reordered the list. Custom stays first as long as no fetched id is below
                        // 0.
                        adapter.notifyDataSetChanged()
                    } else {
                        // 1) Ambil raw error (bisa kosong)
                        val raw = try {
                            // Reading errorBody consumes it, so raw is read once and reused below.
                            // A read exception or a null body both end up as "".
                            response.errorBody()?.string()
                        } catch (_: Throwable) { "" } ?: ""

                        // 2) Deteksi token expired
                        val isExpired = raw.contains("Signature has expired", ignoreCase = true) ||
                                raw.contains("token_expired", ignoreCase = true)

                        // 3) Map ke pesan untuk SnackBar
                        val msg = when {
                            // Kalau 401/500 tapi bodinya token kadaluarsa, treat sebagai 401
                            (response.code() == 401 || response.code() == 500) && isExpired -> {
                                // A 500 whose body carries an expiry marker is handled like a 401:
                                // the user is logged out, and the message is still shown through
                                // showSnack below.
                                Utils.forceLogoutAndGoLogin(this@MainActivity)
                                "Session expired. Please login again."
                            }

                            // A missing "message" key gives null, and calling asString on it
                            // throws. That error is caught together with invalid JSON, so both
                            // fall back to "Bad request".
                            response.code() == 400 -> {
                                try {
                                    JsonParser.parseString(raw).asJsonObject["message"].asString
                                } catch (_: Throwable) {
                                    "Bad request"
                                }
                            }

                            // Fallback: selain itu, tampilkan kode + message singkat saja
                            else -> "${response.code()}, ${response.message()}"
                        }

                        // In the fallback case the text is the status code and reason phrase, for
                        // example "403, Forbidden".
                        showSnack(msg)
                        response.errorBody()?.close()
                    }
                }

                override fun onFailure(call: Call<ArrayList<Komunikasi>>, t: Throwable) {
                    // When the throwable has no message, this shows the text "null".
                    showSnack(t.message.toString())
                }
            })
    }
    /**
     * Anchored to the activity's content view, so it shows over whichever fragment is currently
     * loaded.
     */
    private fun showSnack(msg: String) {
        Snackbar.make(
            findViewById(android.R.id.content),
            msg,
            Snackbar.LENGTH_LONG
        ).show()
    }
}
