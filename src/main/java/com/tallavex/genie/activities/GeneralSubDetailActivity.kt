/*
 * Shows the message thread between the logged-in user and one counterpart about a single aksi, and
 * lets the user reply to it. onCreate takes either a full thread item from the "data" extra or a
 * subset of fields from a notification, fills the ids and header, and then calls loadOlder for
 * page 1. loadOlder fetches a page from threadDetail, reverses it to oldest-first, maps it to
 * ChatItem rows and either replaces the list (page 1) or prepends it (older pages); scrolling near
 * the top asks for the next page. Once the server reports no more pages, a delayed call to readed
 * is posted. Text in the message field turns the mic button into a send button, which opens a
 * topic dialog that posts a ReaksiPost and shows the thread the server returns.
 */
package com.tallavex.genie.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.R
import com.tallavex.genie.adapters.ChatAdapter
import com.tallavex.genie.helpers.EmojiPickerBottomSheet
import com.tallavex.genie.helpers.Preferences
import com.tallavex.genie.helpers.Utils
import com.tallavex.genie.models.ChatItem
import com.tallavex.genie.models.GeneralThreadItem
import com.tallavex.genie.models.InboxThreadResponse
import com.tallavex.genie.models.Message
import com.tallavex.genie.models.Pengguna
import com.tallavex.genie.models.RawMessage
import com.tallavex.genie.models.ReaksiPost
import com.tallavex.genie.models.ReaksiResponse
import com.tallavex.genie.services.APIMain
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class GeneralSubDetailActivity : BaseActivity() {

    private lateinit var ivBack: ImageView
    private lateinit var tvDescription: TextView
    private lateinit var tvName: TextView
    private lateinit var tvJobDesk: TextView

    private lateinit var ibEmoji: ImageButton
    private lateinit var ibAttach: ImageButton
    private lateinit var ibCamera: ImageButton
    private lateinit var ibMic: ImageButton

    lateinit var tietMessage: TextInputEditText
    lateinit var rvChat: RecyclerView
    lateinit var chatAdapter: ChatAdapter

    /**
     * Together these flags allow only one readed call at a time: scheduleMarkAfterFullyLoaded
     * skips while either is set, and error responses clear hasPostedMark so a later full load can
     * post it again.
     */
    private var hasScheduledMark = false
    private var markRunnable: Runnable? = null
    var hasPostedMark = false

    /**
     * Sent as the tentang field of a new reaksi; it comes from aksi.tentang.id, or from the
     * tentang_id extra, where a missing extra leaves it empty.
     */
    private var tentangId = ""
    /**
     * loadOlder requests nothing while this is null, and the send dialog reads it when building
     * the reaksi.
     */
    private var aksiId: Int? = null
    /**
     * Only set when the thread is opened from a REAKSI item that has a reaksi; it stays null on
     * the notification path.
     */
    private var reaksiId: Int? = null
    /**
     * Passed as counterpart to threadDetail; loadOlder returns at once while it is null.
     */
    private var counterpartKode: String? = null

    /**
     * Paging cursor: after each load, hasMore and currentPage take the values from the server
     * meta, and the scroll listener asks for currentPage + 1 while hasMore is true.
     */
    private var hasMore = true
    private var currentPage = 1
    private val perPage = 30
    /**
     * Id of the first raw item on page 1. It is saved before the list is reversed, so it belongs
     * to the message the server lists first.
     */
    private var newestMessageId: String? = null
    private var userNearBottom = true
    /**
     * Reset to 0 every time the new-message indicator is hidden.
     */
    private var pendingNewCount = 0

    private lateinit var tvNewMsg: TextView
    private lateinit var lm: LinearLayoutManager
    /**
     * Set before each threadDetail call and cleared in both callbacks, so at most one page request
     * is in flight.
     */
    private var isLoading = false

    /**
     * Employee code of the logged-in user, read from stored user data. It is compared with each
     * trimmed sender_kode to mark the user's own rows and to find the partner for the header.
     */
    var myKodePegawai = ""

    /**
     * True only while the message field holds non-blank text; the mic button acts as send only in
     * this mode.
     */
    private var isSendMode = false
    /**
     * Bound to the main looper, so the delayed readed call runs on the UI thread.
     */
    private val markHandler = Handler(Looper.getMainLooper())

    private var displayTipe: String = "AKSI"     // AKSI / REAKSI
    private var readedId: Int? = null            // id yang dikirim ke endpoint /readed
    private var readedTipe: String = "AKSI"      // "AKSI" / "REAKSI"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inbox_sub_detail)

        // The views and the adapter must exist before setupActions adds listeners and before
        // either init path touches tvNewMsg or chatAdapter.
        initUI()
        setupActions()

        // A "data" extra takes priority over the notification extras when both are present; with
        // neither, the screen closes.
        when {
            // datang dari Inbox biasa (full object)
            intent.hasExtra("data") -> initData()
            // datang dari Notifikasi Push (subset data)
            intent.hasExtra("aksi_id") && intent.hasExtra("counterpart_kode") -> initDataFromNotif()
            else -> {
                showSnack("Data notifikasi tidak lengkap")
                finish()
            }
        }
    }

    /**
     * Builds the thread state from notification extras. aksi_id arrives as a string and must parse
     * to an Int. reaksiId is left null, so readed is always sent as AKSI with the aksi id.
     */
    private fun initDataFromNotif() {
        counterpartKode = intent.getStringExtra("counterpart_kode")
        aksiId = intent.getStringExtra("aksi_id")?.toIntOrNull()
        tentangId = intent.getStringExtra("tentang_id").orEmpty()

        // For example, an aksi_id of "x12" parses to null and the screen closes before any request
        // is made.
        if (counterpartKode.isNullOrBlank() || aksiId == null) {
            showSnack("Data thread tidak lengkap")
            finish()
            return
        }

        myKodePegawai = Gson().fromJson(Preferences.getUserData(this), Pengguna::class.java)
            .pegawai?.kode.orEmpty()
        // The tipe extra only sets displayTipe here; when it is absent, AKSI is used.
        displayTipe = intent.getStringExtra("tipe")?.uppercase(Locale.ROOT) ?: "AKSI"
        readedTipe = "AKSI"
        readedId = aksiId

        // This is the same reset that resetThreadStateAndLoad performs, apart from the mark flags,
        // which still hold their initial false values on this path.
        currentPage = 1
        hasMore = true
        newestMessageId = null
        pendingNewCount = 0
        tvNewMsg.visibility = View.GONE
        chatAdapter.submitList(emptyList())

        // The header shows the counterpart code and a loading placeholder until page 1 arrives and
        // applyHeaderFromThread replaces the name and job.
        applyHeader(counterpartKode, "Memuat...", "")
        loadOlder(page = 1, scrollToBottom = true)
    }

    private fun initUI() {
        ivBack = findViewById(R.id.ib_back_inbox_sub_detail)
        tvDescription = findViewById(R.id.tv_description_inbox_sub_detail)
        tvName = findViewById(R.id.tv_name_inbox_sub_detail)
        tvJobDesk = findViewById(R.id.tv_jobdesk_inbox_sub_detail)

        ibEmoji = findViewById(R.id.ib_emoji_inbox_sub_detail)
        ibAttach = findViewById(R.id.ib_attach_inbox_sub_detail)
        ibCamera = findViewById(R.id.ib_camera_inbox_sub_detail)
        ibMic = findViewById(R.id.ib_mic_inbox_sub_detail)
        tietMessage = findViewById(R.id.tiet_message_inbox_sub_detail)
        rvChat = findViewById(R.id.rv_inbox_sub_detail)

        tvNewMsg = findViewById(R.id.tv_new_message_indicator)
        tvNewMsg.visibility = View.GONE

        chatAdapter = ChatAdapter()
        lm = LinearLayoutManager(this).apply {
            stackFromEnd = true   // terbaru di bawah + nempel ke bawah
        }
        rvChat.layoutManager = lm
        rvChat.adapter = chatAdapter
        rvChat.setHasFixedSize(true)

        // Every edit re-checks whether the button should show mic or send.
        tietMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateMicButtonByMessage()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Called once at setup so the icon matches the field's starting text before any typing.
        updateMicButtonByMessage()
    }

    private fun setupActions() {
        // The system back gesture and the toolbar back button both route to handleBackPress with
        // 0.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBackPress(0)
                }
            }
        )
        ivBack.setOnClickListener {
            handleBackPress(stat = 0)
        }

        ibEmoji.setOnClickListener {
            EmojiPickerBottomSheet { emoji ->
                insertEmojiToMessage(emoji)
            }.show(supportFragmentManager, "emoji_picker")
        }
        // A sheet restored with the screen gets its callback back.
        (supportFragmentManager.findFragmentByTag("emoji_picker") as? EmojiPickerBottomSheet)?.onEmojiPicked = { emoji ->
            insertEmojiToMessage(emoji)
        }
        ibAttach.setOnClickListener { }
        ibCamera.setOnClickListener { }

        // Taps do nothing while the field is blank. With text, they open the topic dialog rather
        // than sending straight away.
        ibMic.setOnClickListener {
            if (isSendMode) {
                val msg = tietMessage.text?.toString()?.trim().orEmpty()
                if (msg.isNotEmpty()) {
                    showSendOptionsDialog()
                }
            }
        }

        // Also fires for the scroll that scrollToPositionWithOffset causes after a prepend, so a
        // single listener both hides the indicator and drives paging.
        rvChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)

                // update posisi user
                userNearBottom = isUserNearBottom()

                // kalau sudah dekat bawah, matikan indikator
                if (userNearBottom) {
                    if (tvNewMsg.visibility == View.VISIBLE) {
                        pendingNewCount = 0
                        tvNewMsg.visibility = View.GONE
                    }
                }

                // load older
                val firstVisible = lm.findFirstVisibleItemPosition()
                // Paging starts when any of the first four rows (positions 0 to 3) is visible. For
                // example, after page 2 loads, currentPage is 2 and this requests page 3;
                // isLoading blocks repeats while that request runs.
                if (!isLoading && hasMore && firstVisible <= 3) {
                    loadOlder(page = currentPage + 1, scrollToBottom = false)
                }
            }
        })

        // Clearing the count and jumping to the last row dismisses the new-message indicator.
        tvNewMsg.setOnClickListener {
            pendingNewCount = 0
            tvNewMsg.visibility = View.GONE
            rvChat.scrollToPosition(chatAdapter.itemCount - 1)
        }
    }

    /**
     * Reads the full thread item and chooses which id and tipe readed will use. For a REAKSI item
     * that has a reaksi, this is the reaksi id with REAKSI; otherwise it is the aksi id with the
     * item's own tipe.
     */
    private fun initData() {
        // Returns, leaving the screen empty, if the extra is not a string.
        val json = intent.getStringExtra("data") ?: return
        val data = Gson().fromJson(json, GeneralThreadItem::class.java)

        // This path reads the counterpart extra, not counterpart_kode; without it, loadOlder loads
        // nothing.
        counterpartKode = intent.getStringExtra("counterpart")

        displayTipe = data.tipe.uppercase(Locale.ROOT)
        val aksi = data.aksi
        val reaksi = data.reaksi

        // aksiId selalu aksi.id
        aksiId = aksi.id
        tentangId = aksi.tentang.id

        // logika REAKSI -> readedId HARUS reaksi.id, readedTipe HARUS REAKSI
        reaksiId = if (displayTipe == "REAKSI" && reaksi != null) reaksi.id else null
        readedTipe = displayTipe
        // For example, tipe "reaksi" with a reaksi whose id is 9 gives readedId 9 and REAKSI. If
        // the reaksi is null, readedTipe is still REAKSI but readedId is null, so no readed call
        // is scheduled.
        readedId = if (readedTipe == "REAKSI") reaksiId else aksiId

        // header default (kadang nanti ditimpa pas loadOlder pertama)
        if (displayTipe == "REAKSI" && reaksi != null) {
            tvName.text = reaksi.pembuat.nama
            tvJobDesk.text =
                "${reaksi.pembuat.jabatan?.nama} - ${reaksi.pembuat.outlet?.nama}"
            tvDescription.text = reaksi.uraian
        } else {
            tvName.text = aksi.pembuat.nama
            tvJobDesk.text = "${aksi.pembuat.jabatan?.nama} - ${aksi.pembuat.outlet?.nama}"
            tvDescription.text = aksi.uraian
        }

        myKodePegawai =
            Gson().fromJson(Preferences.getUserData(this), Pengguna::class.java).pegawai?.kode
                .orEmpty()

        // This path also clears both mark flags before loading page 1.
        resetThreadStateAndLoad()
    }

    /**
     * Loads one page of the thread. Page 1 replaces the list, and a higher page is prepended while
     * the rows on screen stay in place. It needs both counterpartKode and aksiId, skips while
     * another load runs, and once hasMore is false it still allows page 1, so reloads from the
     * start keep working.
     */
    fun loadOlder(page: Int, scrollToBottom: Boolean = false) {
        val cp = counterpartKode ?: return
        val id = aksiId ?: return
        if (isLoading) return
        // For example, with hasMore false a request for page 3 returns here, while a request for
        // page 1 goes ahead.
        if (!hasMore && page != 1) return

        isLoading = true
        showProgressDialog(true)

        APIMain.require().generalServices
            .threadDetail(
                token = Preferences.getAccessToken(this),
                counterpart = cp,
                aksiId = id,
                page = page,
                perPage = perPage
            )
            .enqueue(object : Callback<InboxThreadResponse> {
                override fun onResponse(
                    call: Call<InboxThreadResponse>,
                    response: Response<InboxThreadResponse>
                ) {
                    // Both are cleared before any early return, so a failed or empty response does
                    // not block later loads.
                    showProgressDialog(false)
                    isLoading = false

                    if (!response.isSuccessful) {
                        val errorBody = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
                        // An expired token is detected by text in the error body on a 401 or 500
                        // and ends the session. A 400 shows the body's message field, or "Bad
                        // request" when the body is not a JSON object that has one.
                        if (
                            (response.code() == 401 || response.code() == 500) &&
                            (errorBody.contains("Signature has expired", true) ||
                                errorBody.contains("token_expired", true))
                        ) {
                            Utils.forceLogoutAndGoLogin(this@GeneralSubDetailActivity)
                            showSnack("Session expired. Please login again.")
                        } else if (response.code() == 400) {
                            val msg = runCatching {
                                JsonParser.parseString(errorBody).asJsonObject.get("message").asString
                            }.getOrElse { "Bad request" }

                            showSnack(msg)
                        } else {
                            showSnack("${response.code()}, ${response.message()}")
                        }
                        // Clearing this lets a later complete load post readed again.
                        hasPostedMark = false
                        return
                    }

                    // A successful response with no body ends here; isLoading has already been
                    // cleared.
                    val body = response.body() ?: return
                    val meta = body.meta

                    // The server meta takes priority. Without meta, the requested page is kept and
                    // hasMore becomes false, which stops paging and allows the readed mark.
                    currentPage = (meta?.page ?: page)
                    hasMore = meta?.has_more ?: false

                    val rawItems = body.items ?: emptyList()

                    if (page == 1) {
                        // simpan newest (sebelum reversing) agar bisa deteksi "new messages" saat polling
                        newestMessageId = rawItems.firstOrNull()?.id
                    }

                    // The server lists newest first. Reversing puts the oldest at the top and the
                    // newest at the bottom, which matches stackFromEnd. asReversed returns a
                    // reversed view rather than a copy.
                    val ordered = rawItems.asReversed()

                    if (page == 1) {
                        // The header is rebuilt only from page 1, which holds the newest messages.
                        applyHeaderFromThread(ordered)
                    }

                    val display = mapToChatItems(ordered, myKodePegawai)

                    if (page == 1) {
                        chatAdapter.submitList(display)
                        if (scrollToBottom) rvChat.scrollToPosition(chatAdapter.itemCount - 1)
                    } else {
                        // Shifts the saved first visible position by the number of rows added. For
                        // example, with first visible 2 at top -40 and 30 rows prepended, the list
                        // scrolls to position 32 at offset -40, so the same message stays where it
                        // was.
                        val oldCount = chatAdapter.itemCount
                        val firstVisible = lm.findFirstVisibleItemPosition()
                        val top = rvChat.getChildAt(0)?.top ?: 0

                        chatAdapter.prepend(display)

                        val newCount = chatAdapter.itemCount
                        val inserted = newCount - oldCount
                        // pertahankan posisi item yang sedang terlihat
                        val target = inserted + firstVisible
                        lm.scrollToPositionWithOffset(target, top)
                    }

                    // readed is only scheduled after the server reports no further pages; a thread
                    // that fits on one page schedules it on the first load.
                    if (!hasMore) {
                        scheduleMarkAfterFullyLoaded()
                    }
                }

                override fun onFailure(call: Call<InboxThreadResponse>, t: Throwable) {
                    showProgressDialog(false)

                    isLoading = false
                    showSnack(t.message ?: "Terjadi kesalahan")
                }
            })
    }

    /**
     * Turns oldest-first raw messages into display rows in the same order. A message with a blank
     * sender_kode is dropped and does not affect grouping. isSameSenderAsPrev compares each row
     * with the previous kept row: senders A, A, blank, B, B give false, true, (dropped), false,
     * true.
     */
    fun mapToChatItems(
        ordered: List<RawMessage>,
        myKode: String
    ): List<ChatItem> {
        val out = mutableListOf<ChatItem>()
        var prevSender: String? = null

        for (m in ordered) {
            val sk = m.sender_kode.trim()
            if (sk.isEmpty()) continue

            val sameAsPrev = (prevSender != null && prevSender == sk)
            prevSender = sk

            // A missing id or waktu_buat becomes an empty string. isMine can only be true when
            // myKode is non-empty, since empty senders were skipped above.
            out.add(
                ChatItem(
                    id = m.id ?: "",
                    senderKode = sk,
                    senderName = m.sender?.nama,
                    senderJob = m.sender?.jabatan?.nama,
                    senderOutlet = m.sender?.outlet?.nama,
                    message = m.message,
                    timeText = m.waktu_buat ?: "",
                    isMine = (sk == myKode),
                    isSameSenderAsPrev = sameAsPrev
                )
            )
        }
        return out
    }
    // -------------------------
    // UI Helpers
    // -------------------------
    private fun updateMicButtonByMessage() {
        // Whitespace-only text counts as empty, so the icon stays on mic and taps are ignored.
        val hasText = !tietMessage.text.isNullOrBlank()

        isSendMode = hasText

        if (hasText) {
            ibMic.setImageResource(R.drawable.send_24px)
            ibMic.contentDescription = "send"
        } else {
            ibMic.setImageResource(R.drawable.mic_24px)
            ibMic.contentDescription = "mic"
        }
    }

    /**
     * Replaces the current selection with the emoji, or inserts it at the cursor when start equals
     * end. A selection of -1 (no selection) is clamped to 0, and a reversed selection is ordered
     * first: start 5 and end 2 replace characters 2 to 5.
     */
    private fun insertEmojiToMessage(emoji: String) {
        val editable = tietMessage.text ?: return

        val start = tietMessage.selectionStart.coerceAtLeast(0)
        val end = tietMessage.selectionEnd.coerceAtLeast(0)
        val minPos = minOf(start, end)
        val maxPos = maxOf(start, end)

        editable.replace(minPos, maxPos, emoji)
        // emoji.length counts UTF-16 units, so an emoji made of a surrogate pair moves the cursor
        // by 2.
        tietMessage.setSelection(minPos + emoji.length)
        tietMessage.requestFocus()
    }

    /**
     * Anchored to the activity's content root so it works from any callback.
     */
    fun showSnack(message: String) {
        Snackbar.make(
            findViewById(android.R.id.content),
            message,
            Snackbar.LENGTH_LONG
        ).show()
    }

    /**
     * With the default threshold of 2 and 50 rows, this returns true when the last visible
     * position is 47 or higher; an empty list counts as being at the bottom.
     */
    private fun isUserNearBottom(threshold: Int = 2): Boolean {
        val total = chatAdapter.itemCount
        if (total == 0) return true
        val lastVisible = lm.findLastVisibleItemPosition()
        return lastVisible >= total - 1 - threshold
    }

    /**
     * Posts the readed call 1200 ms later. It skips when a call is already pending or done, or
     * when there is no id to send; the runnable clears hasScheduledMark after it runs.
     */
    private fun scheduleMarkAfterFullyLoaded() {
        if (hasScheduledMark || hasPostedMark) return
        // Gunakan readedId
        if (readedId == null) return

        hasScheduledMark = true
        markRunnable = Runnable {
            postMarkToApi()
            hasScheduledMark = false
        }
        // The runnable is kept in markRunnable so that onPause and onDestroy can remove it.
        markHandler.postDelayed(markRunnable!!, 1200L)
    }

    /**
     * hasPostedMark is set before the request, so a second trigger while it is in flight does
     * nothing; an error response or a failure clears it again.
     */
    private fun postMarkToApi() {
        if (hasPostedMark) return

        // pastikan readedId tidak null
        val id = readedId ?: return
        val tipe = readedTipe
        hasPostedMark = true

        APIMain.require().generalServices
            .readed(
                Preferences.getAccessToken(this),
                id,
                tipe
            )
            .enqueue(object : Callback<Message> {
                override fun onResponse(
                    call: Call<Message>,
                    response: Response<Message>
                ) {
                    if (!response.isSuccessful) {
                        hasPostedMark = false
                        showSnack("${response.code()} ${response.message()}")
                        return
                    }

                    // After readed succeeds, the result carries needs_refresh true with RESULT_OK
                    // for the screen that opened this one.
                    val resultIntent = Intent().apply {
                        putExtra("needs_refresh", true)
                    }
                    setResult(RESULT_OK, resultIntent)
                }

                override fun onFailure(call: Call<Message>, t: Throwable) {
                    hasPostedMark = false
                    showSnack(t.message ?: "Terjadi kesalahan")
                }
            })
    }

    /**
     * Leaving the screen within the 1200 ms delay drops the pending call. It is only scheduled
     * again by a later load that ends with no more pages.
     */
    override fun onPause() {
        super.onPause()
        markRunnable?.let { markHandler.removeCallbacks(it) }
        hasScheduledMark = false
    }

    override fun onDestroy() {
        super.onDestroy()
        markRunnable?.let { markHandler.removeCallbacks(it) }
        hasScheduledMark = false
    }

    /**
     * Clears the paging state, the indicator, the list and both mark flags, then requests page 1
     * and, by default, scrolls to the newest row.
     */
    private fun resetThreadStateAndLoad(scrollToBottom: Boolean = true) {
        currentPage = 1
        hasMore = true
        newestMessageId = null
        pendingNewCount = 0
        tvNewMsg.visibility = View.GONE
        chatAdapter.submitList(emptyList())

        hasPostedMark = false
        hasScheduledMark = false

        loadOlder(page = 1, scrollToBottom = scrollToBottom)
    }

    /**
     * A null value shows as empty text.
     */
    private fun applyHeader(name: String?, jobDesk: String?, description: String?) {
        tvName.text = name.orEmpty()
        tvJobDesk.text = jobDesk.orEmpty()
        tvDescription.text = description.orEmpty()
    }

    /**
     * Takes the first message, oldest first, whose sender is not the current user as the partner.
     * Without one, the name falls back to the counterpart code and the job line is empty. The job
     * joins only non-null parts, so an outlet alone shows without a dash. The description changes
     * only when the message yields non-blank text.
     */
    private fun applyHeaderFromThread(ordered: List<RawMessage>) {
        if (ordered.isEmpty()) return

        // partner = yang bukan myKode
        val partnerMsg = ordered.firstOrNull { it.sender_kode.trim() != myKodePegawai }
        val partner = partnerMsg?.sender

        val name = partner?.nama ?: counterpartKode.orEmpty()
        val job = listOfNotNull(
            partner?.jabatan?.nama,
            partner?.outlet?.nama
        ).joinToString(" - ")

        val desc = extractUraianKegiatanFromMsg(partnerMsg?.message)

        tvName.text = name
        tvJobDesk.text = job
        if (!desc.isNullOrBlank()) tvDescription.text = desc
    }

    /**
     * Asks for a topic and then sends the typed text as a reaksi. The positive button gets its
     * listener inside setOnShowListener so that an empty choice can keep the dialog open, which
     * the builder's default click handling would close.
     */
    private fun showSendOptionsDialog() {
        val msg = tietMessage.text?.toString()?.trim().orEmpty()
        if (msg.isEmpty()) return

        val options = listOf("Bertanya", "Informasi", "Laporan", "Pengajuan", "Penugasan")

        // Inflate custom view
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_send_type, null)

        val til = dialogView.findViewById<TextInputLayout>(R.id.til_type)
        val actv = dialogView.findViewById<AutoCompleteTextView>(R.id.actv_type_dialog_send_type)

        // Adapter untuk dropdown
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            options
        )
        actv.setAdapter(adapter)
        // Passing false sets the default label without filtering the dropdown down to that one
        // option.
        actv.setText(options[0], false)          // default: opsi pertama
        // Without a key listener, cursor or soft keyboard, the field can only be picked from the
        // list, which opens on tap.
        actv.keyListener = null
        actv.isCursorVisible = false
        actv.isFocusable = true
        actv.isFocusableInTouchMode = true
        actv.setShowSoftInputOnFocus(false)
        actv.setOnClickListener { actv.showDropDown() }

        // Dialog
        val dialog = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .setNegativeButton("Batal", null)
            .setPositiveButton("Kirim", null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val selected = actv.text?.toString()?.trim().orEmpty()
                if (selected.isEmpty()) {
                    til.error = "Pilih tipe komunikasi"
                    return@setOnClickListener
                }

                // Tampilkan progress dialog
                showProgressDialog(true)

                // Maps the visible label to the topic code sent to the server; for example,
                // "Laporan" gives "L". A label with no branch leaves the code empty.
                var enumTipe = ""
                when (selected) {
                    "Bertanya" -> enumTipe = "A"
                    "Informasi" -> enumTipe = "I"
                    "Laporan" -> enumTipe = "L"
                    "Approval" -> enumTipe = "P"
                    "Pengajuan" -> enumTipe = "R"
                    "Penugasan" -> enumTipe = "T"
                }

                // Buat reaksi ke server
                val reaksi = ReaksiPost(
                    aksi_id = aksiId!!,
                    jenis_reaksi = "R",
                    reaksi_id = reaksiId,
                    tentang = tentangId,
                    topic = enumTipe,
                    uraian = "${tietMessage.text}"
                )

                // serializeNulls makes a null reaksi_id go out as an explicit null rather than
                // being left out of the JSON.
                val gson = GsonBuilder().serializeNulls().create()
                val json = gson.toJson(reaksi)

                val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())

                APIMain.require().reaksiServices
                    .add(
                        Preferences.getAccessToken(this),
                        requestBody,
                        arrayListOf()
                    )
                    .enqueue(object : Callback<ReaksiResponse> {
                        override fun onResponse(call: Call<ReaksiResponse>, response: Response<ReaksiResponse>) {
                            showProgressDialog(false)
                            if (!response.isSuccessful) {
                                val errorBody =
                                    runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
                                if (
                                    (response.code() == 401 || response.code() == 500) &&
                                    (errorBody.contains("Signature has expired", true) ||
                                        errorBody.contains("token_expired", true))
                                ) {
                                    Utils.forceLogoutAndGoLogin(this@GeneralSubDetailActivity)
                                    showSnack("Session expired. Please login again.")
                                } else if (response.code() == 400) {
                                    val msg = runCatching {
                                        JsonParser.parseString(errorBody).asJsonObject.get("message").asString
                                    }.getOrElse { "Bad request" }

                                    showSnack(msg)
                                } else {
                                    showSnack("${response.code()}, ${response.message()}")
                                }
                                hasPostedMark = false
                                return
                            }

                            val body = response.body()
                            val thread = body?.thread?.items
                            // When the reply carries no thread items, the list is reloaded from
                            // page 1 instead. That reload returns early if a page load is already
                            // running.
                            if (thread.isNullOrEmpty()) {
                                showSnack("Reaksi terkirim. Refresh thread...")
                                loadOlder(page = 1, scrollToBottom = true)

                                til.error = null
                                tietMessage.setText("")
                                dialog.dismiss()
                                return
                            }
                            // Same newest-first to oldest-first reversal as in loadOlder, so the
                            // returned thread replaces the list in display order.
                            val ordered = thread.asReversed()

                            // update tampilan
                            val display = mapToChatItems(ordered, myKodePegawai)

                            chatAdapter.submitList(display)
                            rvChat.scrollToPosition(chatAdapter.itemCount - 1)
                            // The reply page stands for page 1, so paging starts again from it.
                            currentPage = body?.thread?.meta?.page ?: 1
                            hasMore = body?.thread?.meta?.has_more ?: false

                            // reset UI input
                            til.error = null
                            tietMessage.setText("")

                            dialog.dismiss()

                        }

                        override fun onFailure(call: Call<ReaksiResponse>, t: Throwable) {
                            showProgressDialog(false)
                            showSnack(t.message ?: "Terjadi kesalahan")
                            hasPostedMark = false
                        }
                    })
            }
        }

        dialog.show()
    }

    // -------------------------
    // Parse uraian untuk header kanan (rapih + anti kosong)
    // -------------------------
    private fun extractUraianKegiatanFromMsg(msg: JsonObject?): String? {
        // Finds the header description text in a message's JSON. It looks for the detail list
        // under one of three paths and returns null without trying any fallback if none is an
        // array. Among entries with jenis 0, kode 143 ends the search; otherwise the last entry
        // whose isian mentions both uraian and kegiatan wins, and 143 is used when neither is
        // found.
        if (msg == null) return null

        val detailArr = msg.arrFrom(
            "komunikasi.komunikasi_detail",
            "komunikasi_detail",
            "aksi.komunikasi.komunikasi_detail"
        ) ?: return null

        var kodeUraian: Int? = null


        for (i in 0 until detailArr.size()) {
            val d = detailArr[i]
            if (!d.isJsonObject) continue
            val o = d.asJsonObject

            val kode = o["kode"]?.takeIf { it.isJsonPrimitive }?.asInt
            // The jenis id comes from id_jenis_isian or from jenis_isian.id, and defaults to 0
            // when both are missing.
            val jenisId = o["id_jenis_isian"]?.takeIf { it.isJsonPrimitive }?.asInt
                ?: o["jenis_isian"]?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.get("id")?.takeIf { it.isJsonPrimitive }?.asInt
                ?: 0
            val isian = o["isian"].stringSafe().trim()

            if (jenisId == 0) {
                when {
                    kode == 143 -> { kodeUraian = 143; break } // PATEN
                    kode != null && isian.contains("uraian", true) && isian.contains("kegiatan", true) -> {
                        kodeUraian = kode
                    }
                }
            }
        }

        // For example, a single entry with kode 10, jenis 0 and isian "Uraian Kegiatan" gives
        // target 10. The lookups below then try "10", "nilai_10" and "isian_10" in that order.
        val targetKode = kodeUraian ?: 143

        // Turns a value into trimmed text and treats blank results as missing, so each lookup
        // falls through to the next one.
        fun JsonElement?.nonBlank(): String? = this.stringSafe().trim().takeIf { it.isNotBlank() }

        msg.rootOrValuesGet(targetKode.toString()).nonBlank()?.let { return it }
        msg.rootOrValuesGet("nilai_$targetKode").nonBlank()?.let { return it }
        msg.rootOrValuesGet("isian_$targetKode").nonBlank()?.let { return it }

        // These two fields are used only when none of the kode-based keys gives text.
        msg["aksi_komunikasi_teks"]?.nonBlank()?.let { return it }
        msg["aksi_komunikasi_teks"]?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("nilai").nonBlank()?.let { return it }

        msg["aksi_komunikasi_string"]?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("nilai").nonBlank()?.let { return it }

        return null
    }

    /**
     * Same flattening as stringSafe, but it keeps null for a missing or JSON-null value and
     * returns an object as its raw JSON text.
     */
    private fun JsonElement?.asStringSafeNullable(): String? {
        if (this == null || this.isJsonNull) return null
        return try {
            when {
                this.isJsonPrimitive -> this.asString
                this.isJsonArray -> this.asJsonArray.joinToString("\n") { it.asStringSafeNullable().orEmpty() }
                else -> this.toString()
            }
        } catch (_: Exception) {
            null
        }
    }
}

// -------------------------
// JSON helpers
// -------------------------
private fun JsonElement?.stringSafe(): String {
    // Flattens any JSON value to text and returns "" rather than throwing. An array joins its
    // elements with newlines. An object uses the first non-null key from the list, recursively, or
    // its raw JSON. For example, {"value": ["a", 2]} gives "a\n2".
    if (this == null || this.isJsonNull) return ""
    return try {
        when {
            this.isJsonPrimitive -> this.asString
            this.isJsonArray -> this.asJsonArray.joinToString("\n") { it.stringSafe() }
            this.isJsonObject -> {
                val o = this.asJsonObject
                listOf("nilai", "value", "teks", "string", "uraian", "isi", "jawaban")
                    .map { o[it] }
                    .firstOrNull { it != null && !it.isJsonNull }
                    ?.stringSafe()
                    ?: o.toString()
            }
            else -> this.toString()
        }
    } catch (_: Exception) {
        ""
    }
}

/**
 * Walks dot-separated keys and returns null as soon as a step is not an object or lacks the key.
 * For example, "a.b" on {"a":{"b":[1]}} returns [1], while a JSON null in the middle of the path
 * returns null.
 */
private fun JsonObject.getObjAtPath(path: String): JsonElement? {
    var cur: JsonElement = this
    for (seg in path.split(".")) {
        if (!cur.isJsonObject) return null
        val o = cur.asJsonObject
        if (!o.has(seg)) return null
        cur = o[seg]
    }
    return cur
}

/**
 * The first path that leads to an array wins; a path that leads to any other value is skipped.
 */
private fun JsonObject.arrFrom(vararg paths: String): JsonArray? {
    for (p in paths) {
        val el = getObjAtPath(p)
        if (el != null && el.isJsonArray) return el.asJsonArray
    }
    return null
}

/**
 * Looks for the key at the root, then under values, then under detail_values, treating a JSON null
 * as absent at each level.
 */
private fun JsonObject.rootOrValuesGet(key: String): JsonElement? {
    if (this.has(key) && !this[key].isJsonNull) return this[key]

    this["values"]?.takeIf { it.isJsonObject }?.asJsonObject?.let { vals ->
        if (vals.has(key) && !vals[key].isJsonNull) return vals[key]
    }
    this["detail_values"]?.takeIf { it.isJsonObject }?.asJsonObject?.let { dv ->
        if (dv.has(key) && !dv[key].isJsonNull) return dv[key]
    }
    return null
}
