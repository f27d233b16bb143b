/*
 * Builds a form from the active fields of a template passed in as JSON, collects recipients and
 * posts the filled template together with any picked files. onCreate parses the template, binds
 * the views, renders one row per active field and then asks the server for recipients. Each row
 * puts its value holder in one of three identity maps keyed by the field object. On send, the form
 * checks and the recipient check must pass first. buildKomunikasiDetail then reads those maps into
 * detail_values beside the serialized PostAksi, and every picked file from every field is sent as
 * a multipart part named files.
 */
package com.tallavex.genie.activities

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.R
import com.tallavex.genie.adapters.ChatAdapter
import com.tallavex.genie.adapters.RecipientAdapter
import com.tallavex.genie.adapters.RecipientPickerAdapter
import com.tallavex.genie.helpers.Preferences
import com.tallavex.genie.helpers.Utils
import com.tallavex.genie.models.AddActionItem
import com.tallavex.genie.models.AttachmentItem
import com.tallavex.genie.models.KomunikasiDetail
import com.tallavex.genie.models.Pegawai
import com.tallavex.genie.models.Pengguna
import com.tallavex.genie.models.PostAksi
import com.tallavex.genie.services.APIMain
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.IdentityHashMap

class AddTemplateActionActivity : BaseActivity() {

    /**
     * View references, assigned in initUI; reading any of them before initUI has run throws,
     * because they are lateinit.
     */
    private lateinit var ibBack: ImageButton
    private lateinit var tvKomunikasi: TextView
    private lateinit var llContent: LinearLayout
    private lateinit var rvRecipient: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var tvAddRecipient: TextView
    private lateinit var btSend: MaterialButton

    /**
     * Created in initUI together with its remove handler, so renderRecipients must not run before
     * initUI.
     */
    private lateinit var recipientAdapter: RecipientAdapter

    // template terpilih dari MainActivity (extra "data")
    private lateinit var actionItem: AddActionItem

    val recipientOptions: MutableList<Pegawai> = mutableListOf()
    /**
     * Chosen recipients in the order they were picked. The picker and the remove handler both
     * compare by kode, so adding through the picker never stores the same kode twice.
     */
    val selectedRecipients: MutableList<Pegawai> = mutableListOf()
    /**
     * Shows either the list or the empty label, depending on whether anything is chosen. The
     * adapter gets a copy, so later changes to selectedRecipients do not alter the list it already
     * holds.
     */
    fun renderRecipients() {
        val hasData = selectedRecipients.isNotEmpty()
        rvRecipient.visibility = if (hasData) View.VISIBLE else View.GONE
        tvEmpty.visibility = if (hasData) View.GONE else View.VISIBLE
        recipientAdapter.submitList(selectedRecipients.toList())
    }

    // isian aktif template dan nilai yang diisi per isian (per objek: isian dari server bisa tanpa sebagian field)
    private var activeDetails: List<KomunikasiDetail> = emptyList()
    /**
     * Text rows store the edit field itself, so its value is read at validation and send time, not
     * when the row is built. Lookups always use the instances held in activeDetails. Sorting that
     * list gives a new list of the same objects, so the lookups still find their entries.
     */
    private val inputValues = IdentityHashMap<KomunikasiDetail, TextInputEditText>()
    private val listValues = IdentityHashMap<KomunikasiDetail, MutableList<String>>()
    private val attachmentValues = IdentityHashMap<KomunikasiDetail, MutableList<AttachmentItem>>()

    // isian lampiran yang sedang memilih file
    private var onFilePicked: ((Uri) -> Unit)? = null
    /**
     * Registered while the activity is being constructed, which the result API requires before the
     * activity starts. A cancelled pick gives a null uri and changes nothing; otherwise the uri
     * goes to whichever row set onFilePicked last.
     */
    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onFilePicked?.invoke(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_template_action)
        // Order matters here. initUI reads actionItem for the title and renderDynamicForm reads
        // its fields, and renderRecipients needs the views and adapter that initUI assigns. The
        // recipient request is sent only after the screen is built.
        actionItem = Gson().fromJson(intent.getStringExtra("data"), AddActionItem::class.java)
        initUI()
        renderDynamicForm()
        renderRecipients()
        initData()
    }

    private fun initUI() {
        ibBack = findViewById(R.id.ib_back_add_template_action)
        tvKomunikasi = findViewById(R.id.tv_komunikasi_add_template_action)
        llContent = findViewById(R.id.ll_content_add_template_action)
        rvRecipient = findViewById(R.id.rv_recipient_add_template_action)
        tvEmpty = findViewById(R.id.tv_empty_add_template_action)
        tvAddRecipient = findViewById(R.id.tv_lbl_recipient_add_template_action)
        btSend = findViewById(R.id.bt_send_add_template_action)

        tvKomunikasi.text = actionItem.title

        // Removal looks up the first chosen recipient with the same kode. A kode that is not in
        // the list leaves everything as it is and shows no message.
        recipientAdapter = RecipientAdapter { pegawai ->
            val idx = selectedRecipients.indexOfFirst { it.kode == pegawai.kode }
            if (idx != -1) {
                selectedRecipients.removeAt(idx)
                renderRecipients()
                showSnack("Penerima dihapus")
            }
        }
        rvRecipient.layoutManager = LinearLayoutManager(this)
        rvRecipient.adapter = recipientAdapter

        setupActions()
    }

    private fun initData() {
        // Ambil userData (Pengguna) tersimpan
        val userData = Gson().fromJson(Preferences.getUserData(this), Pengguna::class.java)
        // Null template ids are sent as empty strings. The stored user parsed above and this
        // activity are both handed to InitDataCallback, which receives the answer.
        APIMain.require().selectionServices.recipients(Preferences.getAccessToken(this), actionItem.idKomunikasi.orEmpty(), actionItem.idTentang.orEmpty())
            .enqueue(InitDataCallback(userData, this))
    }

    private fun setupActions() {
        // System back and the header button both go through handleBackPress with the same
        // argument.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress(0)
            }
        })

        ibBack.setOnClickListener {
            handleBackPress(0)
        }

        tvAddRecipient.setOnClickListener {
            // The progress dialog is raised before the full recipient list is requested;
            // ShowRecipientPickerCallback receives the answer.
            showProgressDialog(true)
            APIMain.require().selectionServices.allRecipient(Preferences.getAccessToken(this))
                .enqueue(ShowRecipientPickerCallback(this))
        }

        btSend.setOnClickListener { submitAction() }
    }

    private fun renderDynamicForm() {
        // Only fields with is_aktif equal to 1 are shown, in the comparator's order. A null detail
        // list gives an empty form.
        activeDetails = actionItem.komunikasi_detail.orEmpty()
            .filter { it.is_aktif == 1 }
            .sortedWith(RenderDynamicFormUrutanComparator())

        for (detail in activeDetails) {
            // Every type other than list and attachment, unknown types included, gets a text row.
            // Rows are appended to llContent in the sorted order.
            val row = when (detail.id_jenis_isian) {
                ChatAdapter.JENIS_LIST -> renderListRow(detail)
                ChatAdapter.JENIS_LAMPIRAN -> renderAttachmentRow(detail)
                else -> renderInputRow(detail)
            }
            llContent.addView(row)
        }
    }

    private fun renderInputRow(detail: KomunikasiDetail): View {
        val row = layoutInflater.inflate(R.layout.item_dynamic_input, llContent, false)
        row.findViewById<TextView>(R.id.tv_label).text = detail.isian
        row.findViewById<TextInputLayout>(R.id.til).hint = detail.petunjuk
        val et = row.findViewById<TextInputEditText>(R.id.et)
        // keyboard angka untuk isian angka dan pecahan
        when (detail.id_jenis_isian) {
            ChatAdapter.JENIS_ANGKA -> et.inputType = InputType.TYPE_CLASS_NUMBER
            ChatAdapter.JENIS_PECAHAN -> et.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        inputValues[detail] = et
        return row
    }

    private fun renderListRow(detail: KomunikasiDetail): View {
        val row = layoutInflater.inflate(R.layout.item_dynamic_list, llContent, false)
        row.findViewById<TextView>(R.id.tv_label).text = detail.isian
        val etItem = row.findViewById<EditText>(R.id.et_item)
        val tvItems = row.findViewById<TextView>(R.id.tv_items)
        etItem.hint = detail.petunjuk

        // The same list object is stored in listValues and changed by the buttons, so valueCount
        // and buildKomunikasiDetail always see the current items without any copy step.
        val items = mutableListOf<String>()
        listValues[detail] = items
        // kosong: hint lbl_belum_ada_data dari layout yang tampil
        fun renderItems() {
            // Numbers the items from 1, one per line: items a and b show as "1. a" and "2. b" on
            // two lines. An empty list gives empty text.
            tvItems.text = items.mapIndexed { i, item -> "${i + 1}. $item" }.joinToString("\n")
        }

        row.findViewById<MaterialButton>(R.id.btn_add).setOnClickListener {
            // Input is trimmed and blank input is ignored; the same item may be added more than
            // once.
            val item = etItem.text.toString().trim()
            if (item.isNotEmpty()) {
                items.add(item)
                etItem.setText("")
                renderItems()
            }
        }
        row.findViewById<MaterialButton>(R.id.btn_clear).setOnClickListener {
            // Clearing removes every item of this field only.
            items.clear()
            renderItems()
        }
        return row
    }

    private fun renderAttachmentRow(detail: KomunikasiDetail): View {
        val row = layoutInflater.inflate(R.layout.item_dynamic_attachment, llContent, false)
        row.findViewById<TextView>(R.id.tv_label).text = detail.isian
        val tvFiles = row.findViewById<TextView>(R.id.tv_files)
        // The hint is set only when the field has one; otherwise the layout's own hint stays.
        detail.petunjuk?.let { tvFiles.hint = it }

        // As in the list row, this list is shared with attachmentValues and filled by the pick
        // callback.
        val files = mutableListOf<AttachmentItem>()
        attachmentValues[detail] = files
        row.findViewById<MaterialButton>(R.id.btn_pick).setOnClickListener {
            // Each tap points the single shared onFilePicked at this row's list and label, so the
            // returned file lands in the row tapped last. The display name falls back to
            // Attachment, and a missing MIME type becomes an empty string.
            onFilePicked = { uri ->
                val name = with(Utils) { queryDisplayName(uri) } ?: "Attachment"
                files.add(AttachmentItem(uri, name, contentResolver.getType(uri) ?: ""))
                tvFiles.text = files.joinToString("\n") { it.name }
            }
            // Any MIME type may be picked.
            pickFileLauncher.launch(arrayOf("*/*"))
        }
        return row
    }

    /**
     * Jumlah nilai yang diisi: item list, file lampiran, atau 1 untuk teks yang tidak kosong.
     */
    private fun valueCount(detail: KomunikasiDetail): Int = when (detail.id_jenis_isian) {
        // A field with no map entry counts as zero, and so does blank text. Text that is not blank
        // counts as exactly one, whatever its length.
        ChatAdapter.JENIS_LIST -> listValues[detail]?.size ?: 0
        ChatAdapter.JENIS_LAMPIRAN -> attachmentValues[detail]?.size ?: 0
        else -> if (inputValues[detail]?.text?.toString().orEmpty().isBlank()) 0 else 1
    }

    private fun validateDynamicForm(): Boolean {
        // Checks stop at the first failing field in the comparator's order, so only one message
        // shows at a time. For a required field the empty check comes first. A list with min_item
        // 2 and one item gets the minimal 2 item message; with max_item 3 and four items it gets
        // the maksimal 3 item message.
        for (detail in activeDetails.sortedWith(ValidateDynamicFormUrutanComparator())) {
            val count = valueCount(detail)
            if (detail.is_wajib == 1 && count == 0) {
                showSnack("${detail.isian} wajib diisi")
                return false
            }
            if (detail.id_jenis_isian == ChatAdapter.JENIS_LIST) {
                // min_item / max_item 0 berarti tidak diatur
                if (detail.min_item > 0 && count < detail.min_item) {
                    showSnack("${detail.isian} minimal ${detail.min_item} item")
                    return false
                }
                if (detail.max_item > 0 && count > detail.max_item) {
                    showSnack("${detail.isian} maksimal ${detail.max_item} item")
                    return false
                }
            }
        }
        return true
    }

    /**
     * Nilai yang diisi per kode isian, format yang dibaca ChatAdapter:
     * { "426": "isi", "427": ["a","b"] }
     */
    private fun buildKomunikasiDetail(): Map<String, Any> {
        // A linked map keeps insertion order, so the keys appear in the comparator's order.
        val values = linkedMapOf<String, Any>()
        for (detail in activeDetails.sortedWith(BuildKomunikasiDetailUrutanComparator())) {
            // Fields without a kode and fields with nothing filled in are left out, so
            // detail_values holds only fields that have an answer.
            val kode = detail.kode?.toString() ?: continue
            if (valueCount(detail) == 0) continue
            values[kode] = when (detail.id_jenis_isian) {
                // Lists are copied, attachments become their file names joined by new lines, and
                // text is trimmed. For example, files a.pdf and b.png give one string with a.pdf
                // and b.png on two lines.
                ChatAdapter.JENIS_LIST -> listValues[detail].orEmpty().toList()
                ChatAdapter.JENIS_LAMPIRAN -> attachmentValues[detail].orEmpty().joinToString("\n") { it.name }
                else -> inputValues[detail]?.text?.toString().orEmpty().trim()
            }
        }
        return values
    }

    private fun submitAction() {
        // The form is checked before the recipients, so a form error is reported first. The
        // progress dialog appears only after both checks pass.
        if (!validateDynamicForm()) return
        if (selectedRecipients.isEmpty()) {
            showSnack("Penerima belum dipilih")
            return
        }

        showProgressDialog(true)
        // Recipients are sent as their kode values in selection order, and the template's own
        // detail list is sent as it came.
        val newAksi = PostAksi(
            actionItem.id.toString(),
            selectedRecipients.map { it.kode },
            actionItem.idTentang.orEmpty(),
            actionItem.idKomunikasi.orEmpty(),
            actionItem.title,
            actionItem.komunikasi_detail
        )
        // serializeNulls keeps the null fields of PostAksi in the JSON as null instead of dropping
        // them.
        val gson = GsonBuilder().serializeNulls().create()
        // PostAksi + "detail_values" di sampingnya
        val jsonData = gson.toJsonTree(newAksi).asJsonObject
        jsonData.add("detail_values", gson.toJsonTree(buildKomunikasiDetail()))
        val dataBody = gson.toJson(jsonData).toRequestBody("application/json; charset=utf-8".toMediaType())

        // Buat Files Multipart
        val filesParts: List<MultipartBody.Part> = attachmentValues.values.flatten().map { itemAttachment ->
            with(Utils) { uriToMultipartPart("files", itemAttachment.uri, itemAttachment.name) }
        }

        // Files from all fields are flattened in the identity map's iteration order, which need
        // not match the form order, and they all share the part name files. With no files, null is
        // passed instead of an empty list.
        APIMain.require().actionServices.add(Preferences.getAccessToken(this), dataBody, filesParts.takeIf { it.isNotEmpty() })
            .enqueue(SubmitActionCallback(this))
    }

    @SuppressLint("RestrictedApi")
    fun showSnack(message: String) {
        // Anchored to the activity's content view, so it shows over whatever layout has been set.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }

    @SuppressLint("RestrictedApi")
    fun showRecipientPickerDialog(allRecipient: ArrayList<Pegawai>) {
        // Ambil userData (Pengguna) tersimpan
        val json = Preferences.getUserData(this@AddTemplateActionActivity)
        val userData = Gson().fromJson(json, Pengguna::class.java)
        // The signed-in user's own kode is compared after trimming both sides and removed, so
        // users cannot pick themselves. When the stored user has no pegawai, nobody is removed.
        val filteredRemoteAll = allRecipient.filter { it.kode.trim() != userData.pegawai?.kode?.trim() }

        if (filteredRemoteAll.isEmpty()) {
            showSnack("Daftar penerima kosong"); return
        }

        // base filter
        val baseList = filteredRemoteAll.filter { b -> selectedRecipients.none { it.kode == b.kode } }
        if (baseList.isEmpty()) {
            showSnack("Semua penerima sudah dipilih"); return
        }

        val v = layoutInflater.inflate(R.layout.dialog_recipient_picker, null)
        val rv = v.findViewById<RecyclerView>(R.id.rv_recipient_picker)
        val sv = v.findViewById<SearchView>(R.id.sv_recipient)

        val dlg = MaterialAlertDialogBuilder(this)
            .setTitle("Pilih Penerima")
            .setView(v)
            .setNegativeButton("Tutup", null)
            .create()

        // A tap adds the recipient, refreshes the chosen list and closes the dialog. A kode that
        // is already chosen is refused with a message and the dialog stays open.
        val adapter = RecipientPickerAdapter { pegawai ->
            val existsInSelected = selectedRecipients.any { it.kode == pegawai.kode }
            if (existsInSelected) {
                showSnack("Penerima sudah dipilih")
                return@RecipientPickerAdapter
            }
            selectedRecipients.add(pegawai)
            renderRecipients()
            dlg.dismiss()
        }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        rv.setHasFixedSize(true)

        // The picker starts with the whole base list, and the search listener is given that same
        // list.
        adapter.submitList(baseList)

        // === Live filter based on SearchView ===
        sv.setOnQueryTextListener(RecipientQueryListener(adapter, baseList))

        dlg.show()
        // Focus is requested after show, once the dialog's view is attached.
        sv.requestFocus()
    }

    companion object {
        /**
         * Works only on its arguments and touches no activity state.
         */
        fun applyFilter(
            adapter: RecipientPickerAdapter,
            baseList: List<Pegawai>,
            keyword: String?
        ) {
            // A null or blank query restores the full base list.
            val k = keyword?.trim().orEmpty()
            if (k.isEmpty()) {
                adapter.submitList(baseList)
                return
            }
            // Case-insensitive substring match on either name or code; for example "ab" matches a code
            // "XAB1".
            val filtered = baseList.filter { p ->
                (p.nama?.contains(k, ignoreCase = true) ?: false) ||
                        (p.kode?.contains(k, ignoreCase = true) ?: false)
            }
            // The result keeps baseList's order and is empty when nothing matches. A null name or
            // code simply does not match.
            adapter.submitList(filtered)
        }
    }
}
