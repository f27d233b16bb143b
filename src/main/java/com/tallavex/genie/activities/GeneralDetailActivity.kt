/*
 * Shows one conversation thread with a counterpart. The header shows the author of the item passed
 * in the intent as JSON, and the list fills page by page from the general detail endpoint.
 * initData reads that item and sets counterpartKode, then refreshListFromFirstPage resets the
 * paging state and calls loadPage(1); after that, the scroll listener asks for each next page. The
 * paging fields are shared between these calls and the Retrofit callbacks. Tapping an item first
 * marks it read when needed, then opens the sub-detail screen, whose refresh flag reloads this
 * list and is passed back to the caller on exit.
 */
package com.tallavex.genie.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.R
import com.tallavex.genie.adapters.GeneralDetailAdapter
import com.tallavex.genie.helpers.Preferences
import com.tallavex.genie.helpers.Utils
import com.tallavex.genie.models.GeneralDetailResponse
import com.tallavex.genie.models.GeneralThreadItem
import com.tallavex.genie.models.Message
import com.tallavex.genie.models.Pengguna
import com.tallavex.genie.services.APIMain
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GeneralDetailActivity : BaseActivity() {

    private lateinit var ivBack: ImageView
    private lateinit var sivUser: ShapeableImageView
    private lateinit var tvName: TextView
    private lateinit var tvJobDesk: TextView
    private lateinit var tvOutlet: TextView
    private lateinit var rvGeneralDetail: RecyclerView

    private lateinit var adapter: GeneralDetailAdapter

    /**
     * Stays null until initData reads the intent item, and loadPage shows a snackbar instead of
     * calling the server while it is null.
     */
    private var counterpartKode: String? = null

    /**
     * Once a child screen reports needs_refresh, this stays true, so leaving this screen also
     * returns RESULT_OK with needs_refresh to the caller.
     */
    private var childNeedsRefresh: Boolean = false

    /**
     * Holds the deduplicated items of every page loaded so far, and the adapter always receives a
     * copy of it.
     */
    private val allItems = mutableListOf<GeneralThreadItem>()
    private var currentPage = 1
    private val perPage = 30
    /**
     * isLoading blocks overlapping requests, hasMore stops paging, and pageCall keeps the latest
     * request so a refresh can cancel it.
     */
    private var isLoading = false
    private var hasMore = true
    private var pageCall: Call<GeneralDetailResponse>? = null

    /**
     * Reloads from page 1 only when the child both returned RESULT_OK and set needs_refresh; any
     * other result leaves the list as it is.
     */
    private val subDetailLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val needsRefresh = result.data?.getBooleanExtra("needs_refresh", false) ?: false
            if (result.resultCode == RESULT_OK && needsRefresh) {
                childNeedsRefresh = true
                refreshListFromFirstPage()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general_detail)

        initUI(savedInstanceState)
        setupActions()
    }

    private fun initUI(savedInstanceState: Bundle?) {
        ivBack = findViewById(R.id.ib_back_general_detail)
        sivUser = findViewById(R.id.siv_employee_general_detail)
        tvName = findViewById(R.id.tv_employeename_general_detail)
        tvJobDesk = findViewById(R.id.tv_jobdesk_general_detail)
        tvOutlet = findViewById(R.id.tv_outlet_general_detail)
        rvGeneralDetail = findViewById(R.id.rv_general_detail)

        // The user's own kode goes to the adapter, and a missing pegawai gives an empty string.
        val user = Gson().fromJson(Preferences.getUserData(this), Pengguna::class.java)
        val myKode = user.pegawai?.kode.orEmpty()

        adapter = GeneralDetailAdapter(
            kodePegawai = myKode,
            onItemClick = { reaction ->
                markReadIfNeeded(reaction) { openSubDetail(reaction) }
            },
            onDetailClick = { reaction ->
                markReadIfNeeded(reaction) { openSubDetail(reaction) }
            }
        )

        rvGeneralDetail.layoutManager = LinearLayoutManager(this)
        rvGeneralDetail.adapter = adapter
        rvGeneralDetail.setHasFixedSize(true)

        // Without a data extra, no header is filled, counterpartKode stays null and nothing is
        // loaded.
        if (intent.hasExtra("data")) {
            initData()
        }
    }

    /**
     * Adds the prefix only when it is missing, checking case-insensitively, so "abc" becomes
     * "Bearer abc" while "bearer abc" is kept unchanged.
     */
    private fun bearerToken(): String {
        val raw = (Preferences.getAccessToken(this) ?: "").trim()
        return if (raw.startsWith("Bearer ", ignoreCase = true)) raw else "Bearer $raw"
    }

    private fun openSubDetail(reaction: GeneralThreadItem) {
        val intent = Intent(this, GeneralSubDetailActivity::class.java)

        val dataJson = Gson().toJson(reaction, GeneralThreadItem::class.java)
        intent.putExtra("data", dataJson)

        intent.putExtra("counterpart", counterpartKode)

        subDetailLauncher.launch(intent)
    }

    private fun setupActions() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The result is set before handleBackPress runs, so the caller receives it
                    // when this screen closes.
                    if (childNeedsRefresh) setResult(
                        RESULT_OK,
                        Intent().putExtra("needs_refresh", true)
                    )
                    handleBackPress(0)
                }
            }
        )

        ivBack.setOnClickListener {
            if (childNeedsRefresh) setResult(RESULT_OK, Intent().putExtra("needs_refresh", true))
            handleBackPress(0)
        }

        rvGeneralDetail.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Only downward scrolls can trigger a page load.
                if (dy <= 0) return

                val lm = rv.layoutManager as? LinearLayoutManager ?: return
                val total = lm.itemCount
                val last = lm.findLastVisibleItemPosition()

                // Prefetches once the last visible row is within five of the end; for example,
                // with 30 items a visible index of 25 loads the next page.
                if (!isLoading && hasMore && total > 0 && last >= total - 5) {
                    loadPage(currentPage + 1)
                }
            }
        })
    }

    private fun initData() {
        val intentDataJson = intent.getStringExtra("data") ?: return
        val data = Gson().fromJson(intentDataJson, GeneralThreadItem::class.java)

        counterpartKode = data.counterpart

        // A REAKSI item with a null reaksi falls through to the aksi author, like any other type.
        val tipe = data.tipe.uppercase()
        val aksi = data.aksi
        val reaksi = data.reaksi

        if (tipe == "REAKSI" && reaksi != null) {
            tvName.text = reaksi.pembuat.nama
            tvJobDesk.text = reaksi.pembuat.jabatan?.nama ?: "-"
            tvOutlet.text = reaksi.pembuat.outlet?.nama ?: "-"

            val isFemale = Utils.isFemale(reaksi.pembuat.id_kelamin)
            sivUser.setImageResource(if (isFemale) R.drawable.ic_woman else R.drawable.ic_man)
        } else {
            tvName.text = aksi.pembuat.nama
            tvJobDesk.text = aksi.pembuat.jabatan?.nama ?: "-"
            tvOutlet.text = aksi.pembuat.outlet?.nama ?: "-"

            val isFemale = Utils.isFemale(aksi.pembuat.id_kelamin)
            sivUser.setImageResource(if (isFemale) R.drawable.ic_woman else R.drawable.ic_man)
        }

        // When offline, the header is still filled but the list stays empty.
        if (!Utils.isNetworkAvailable(this)) {
            showSnack(getString(R.string.no_internet_message))
            return
        }

        refreshListFromFirstPage()
    }

    private fun refreshListFromFirstPage() {
        allItems.clear()
        adapter.submitRawTimeline(emptyList())
        currentPage = 1
        hasMore = true
        // An earlier request still pending is cancelled, and isLoading cleared, so page 1 starts now.
        pageCall?.cancel()
        isLoading = false
        loadPage(1)
    }

    private fun loadPage(page: Int) {
        // The snackbar call returns Unit, so the method returns right after showing it.
        val cp = counterpartKode ?: return showSnack("counterpart_kode kosong")
        // Page 1 always passes the last two guards, so a refresh works; any other page needs
        // hasMore and must be beyond currentPage, so with currentPage 2 a request for page 2 is
        // ignored.
        if (isLoading) return
        if (!hasMore && page != 1) return
        if (page <= currentPage && page != 1) return

        isLoading = true
        showProgressDialog(true)

        APIMain.require()
            .generalServices
            .detail(
                token = bearerToken(),
                counterPartKode = cp,
                page = page,
                perPage = perPage
            )
            .also { pageCall = it }
            .enqueue(object : Callback<GeneralDetailResponse> {
                override fun onResponse(
                    call: Call<GeneralDetailResponse>,
                    response: Response<GeneralDetailResponse>
                ) {
                    // The progress dialog and the loading flag are cleared before the status is
                    // checked, so an error response also allows the next scroll to retry.
                    showProgressDialog(false)
                    isLoading = false

                    if (response.isSuccessful) {
                        val body = response.body()
                        val items = body?.items ?: emptyList()
                        val meta = body?.meta

                        // The server's page number wins over the requested one when meta provides
                        // it.
                        currentPage = meta?.page ?: page
                        // meta.has_more decides when present; otherwise a next_page or a full page
                        // means more, so with no meta 30 items give true and 12 give false.
                        hasMore = meta?.has_more ?: (meta?.next_page != null || items.size >= perPage)

                        // Clearing here as well drops anything added since the refresh began, so
                        // page 1 always starts a fresh list.
                        if (page == 1) allItems.clear()

                        // Skips items already shown and duplicates within the same page, because
                        // seen.add returns false for a key it already holds.
                        val seen = HashSet<String>()
                        for (x in allItems) seen.add(keyOf(x))

                        val filtered = ArrayList<GeneralThreadItem>()
                        for (item in items) {
                            val k = keyOf(item)
                            if (seen.add(k)) filtered.add(item)
                        }

                        allItems.addAll(filtered)
                        adapter.submitRawTimeline(allItems.toList())

                        if (allItems.isEmpty()) {
                            showSnack("Tidak ada pesan")
                        }
                    } else {
                        handleError(response)
                    }
                }

                override fun onFailure(call: Call<GeneralDetailResponse>, t: Throwable) {
                    // A call cancelled by refreshListFromFirstPage returns here, so the progress
                    // dialog and isLoading are left to the newer request.
                    if (call.isCanceled) return
                    showProgressDialog(false)
                    isLoading = false
                    showSnack(t.message ?: "Terjadi kesalahan")
                }
            })
    }

    /**
     * Gives "R_<id>" for reactions and "A_<id>" for actions; every REAKSI item with a null reaksi
     * gets "R_-1", so only the first of them is kept.
     */
    private fun keyOf(item: GeneralThreadItem): String {
        return if (item.tipe.equals("REAKSI", true)) {
            "R_${(item.reaksi?.id ?: -1)}"
        } else {
            "A_${item.aksi.id}"
        }
    }

    private fun handleError(response: Response<GeneralDetailResponse>) {
        // The error body can be read only once, so it is read here, and any failure reading it
        // yields an empty string.
        val raw = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
        val isExpired =
            raw.contains("Signature has expired", ignoreCase = true) ||
                    raw.contains("token_expired", ignoreCase = true)

        // A 401 or 500 whose body mentions an expired token logs the user out. A 400 shows the
        // JSON message field, or "Bad request" if that cannot be parsed. Any other status shows
        // the code and status text.
        val msg = when {
            (response.code() == 401 || response.code() == 500) && isExpired -> {
                Utils.forceLogoutAndGoLogin(this)
                "Session expired. Please login again."
            }

            response.code() == 400 -> runCatching {
                JsonParser.parseString(raw).asJsonObject.get("message").asString
            }.getOrElse { "Bad request" }

            else -> "${response.code()}, ${response.message()}"
        }

        showSnack(msg)
    }

    private fun showSnack(message: String) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Returns the id and type name the read endpoint takes, or null for a REAKSI item without a
     * reaksi.
     */
    private fun getReadPayload(item: GeneralThreadItem): Pair<Int, String>? {
        return if (item.tipe.equals("REAKSI", true)) {
            val rx = item.reaksi ?: return null
            Pair(rx.id, "REAKSI")
        } else {
            Pair(item.aksi.id, "AKSI")
        }
    }

    private fun markReadIfNeeded(item: GeneralThreadItem, thenRun: () -> Unit) {
        // An item counts as unread when is_unread is true or is_aktif is 0; a null is_aktif counts
        // as 1.
        val needRead = (item.is_unread == true) || ((item.is_aktif ?: 1) == 0)
        if (!needRead) {
            thenRun(); return
        }

        val payload = getReadPayload(item)
        if (payload == null) {
            thenRun(); return
        }
        val (id, tipe) = payload

        // thenRun runs after both success and failure, so the sub-detail screen still opens when
        // marking fails; only a successful response changes the local state.
        APIMain.require()
            .generalServices
            .readed(bearerToken(), id, tipe)
            .enqueue(object : Callback<Message> {
                override fun onResponse(call: Call<Message>, response: Response<Message>) {
                    if (response.isSuccessful) {
                        applyLocalReadState(id, tipe)
                    }
                    thenRun()
                }

                override fun onFailure(call: Call<Message>, t: Throwable) {
                    thenRun()
                }
            })
    }

    /**
     * Replaces only the first matching item with a read copy, then sends the adapter a new
     * snapshot only if something changed.
     */
    private fun applyLocalReadState(id: Int, tipe: String) {
        val tt = tipe.uppercase()
        var changed = false

        for (i in allItems.indices) {
            val old = allItems[i]
            val match = if (tt == "REAKSI") {
                old.tipe.equals("REAKSI", true) && old.reaksi?.id == id
            } else {
                !old.tipe.equals("REAKSI", true) && old.aksi.id == id
            }

            if (match) {
                allItems[i] = old.copy(
                    is_unread = false,
                    is_aktif = 1
                )
                changed = true
                break
            }
        }

        if (changed) adapter.submitRawTimeline(allItems.toList())
    }
}
