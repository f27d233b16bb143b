/*
 * Implements the screen for composing and sending a custom action. The user first picks a
 * communication type, which loads the matching topics. Picking a topic loads the recipients and
 * preselects all of them. More recipients can be added from the full list, and photos or files can
 * be attached. Sending posts the choices as a JSON part plus file parts. The shared state is the
 * two single-letter codes, selectedRecipients and attachments. Changing the type clears the topic
 * and recipients, and changing the topic replaces the recipients, so the three always stay in
 * order. Each request handles a failed response the same way.
 */
package com.tallavex.genie.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.R
import com.tallavex.genie.adapters.AttachmentAdapter
import com.tallavex.genie.adapters.RecipientAdapter
import com.tallavex.genie.adapters.RecipientPickerAdapter
import com.tallavex.genie.helpers.Preferences
import com.tallavex.genie.helpers.Utils
import com.tallavex.genie.models.AttachmentItem
import com.tallavex.genie.models.Message
import com.tallavex.genie.models.Pegawai
import com.tallavex.genie.models.Pengguna
import com.tallavex.genie.models.PostAksi
import com.tallavex.genie.models.Tentang
import com.tallavex.genie.models.TipeKomunikasi
import com.tallavex.genie.services.APIMain
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddCustomActionActivity: BaseActivity(){

    private lateinit var ibBack: ImageButton
    lateinit var actvTipeKomunikasi: AutoCompleteTextView
    lateinit var actvTentang: AutoCompleteTextView
    private lateinit var rvRecipient: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var btAttachment: MaterialButton
    private lateinit var btSend: MaterialButton

    private lateinit var recipientAdapter: RecipientAdapter

    private lateinit var llAttachmentsContainer: View
    private lateinit var rvAttachments: RecyclerView
    private lateinit var attachmentAdapter: AttachmentAdapter
    private lateinit var tvAddRecipient: TextView
    private lateinit var tietDescription: TextInputEditText

    
    /**
     * Holds the recipients last loaded for the chosen type and topic. It is refilled only in the
     * topic callback, never edited by the user.
     */
    val recipientOptions: MutableList<Pegawai> = mutableListOf()
    /**
     * Recipients that will be sent. It is filled by the topic request, grown by the picker dialog
     * and shrunk by the row callback. Entries are identified by kode.
     */
    val selectedRecipients: MutableList<Pegawai> = mutableListOf()
    /**
     * Shows either the recipient list or the empty label, never both. It hands the adapter a
     * toList() copy, so later edits to selectedRecipients cannot change the list the adapter
     * already holds. Call it after every change to selectedRecipients.
     */
    fun renderRecipients() {
        val hasData = selectedRecipients.isNotEmpty()
        rvRecipient.visibility = if (hasData) View.VISIBLE else View.GONE
        tvEmpty.visibility = if (hasData) View.GONE else View.VISIBLE

        recipientAdapter.submitList(selectedRecipients.toList())
    }
    /**
     * Single-letter type code set in handleTipeKomunikasiSelection. It stays "" until a known
     * label is chosen and is sent as-is in PostAksi.
     */
    private var idTipeKomunikasi = ""
    /**
     * Single-letter topic code set by the topic dropdown. It is reset to "" whenever the type
     * changes, so an old topic is never sent with a new type.
     */
    private var idTentang = ""


    // attachment
    private var cameraOutputUri: Uri? = null
    /**
     * Attachments in the order they were added, unique by URI. Each one becomes a "files" part on
     * send.
     */
    private val attachments = mutableListOf<AttachmentItem>()
    /**
     * initUI must run first because it binds every lateinit view and adapter that
     * renderAttachments and the dropdown callback touch; calling them earlier would throw an
     * uninitialized lateinit error.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_custom_action)
        initUI(savedInstanceState)
        renderAttachments()
        setupDropdowns()
    }
    /**
     * Binds views, wires both adapters to their remove callbacks, then installs all listeners
     * through setupActions. The savedInstanceState parameter is not read here.
     */
    private fun initUI(savedInstanceState: Bundle?) {
        ibBack = findViewById(R.id.ib_back_add_custom_action)
        actvTipeKomunikasi = findViewById(R.id.actv_tipe_komunikasi_add_custom_action)
        actvTentang = findViewById(R.id.actv_tentang_add_custom_action)
        rvRecipient = findViewById(R.id.rv_recipient_add_custom_action)
        tvEmpty = findViewById(R.id.tv_empty_add_custom_action)
        btAttachment = findViewById(R.id.btn_attachment_add_custom_action)
        btSend = findViewById(R.id.btn_send_add_custom_action)
        llAttachmentsContainer = findViewById(R.id.ll_attachments_container_add_custom_action)
        rvAttachments = findViewById(R.id.rv_attachments_add_custom_action)
        tvAddRecipient = findViewById(R.id.tv_lbl_recipient_add_custom_action)
        tietDescription = findViewById(R.id.et_description_add_custom_action)

        // The callback removes the first recipient whose kode matches the given one. If nothing
        // matches (idx == -1), it does nothing and shows no message.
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

        // Removes the tapped item by equality from attachments and redraws, which also updates the
        // count on the attachment button.
        attachmentAdapter = AttachmentAdapter { itemAttachment ->
            attachments.remove(itemAttachment)
            renderAttachments()
        }
        // Shows attachments in a two-column grid.
        rvAttachments.layoutManager = GridLayoutManager(this, 2)
        rvAttachments.adapter = attachmentAdapter

        //  buat action select/update type aksi, buat logic nya
        setupActions()
    }
    /**
     * Loads communication type labels asynchronously into the type dropdown. Until the response
     * arrives, the dropdown has no adapter and shows nothing.
     */
    @SuppressLint("RestrictedApi")
    private fun setupDropdowns() {
        val communicationTypeList = mutableListOf<String>()
        val token = Preferences.getAccessToken(this)
        // The callback runs on the main thread with Retrofit's Android executor, so views are
        // touched directly.
        APIMain.require().selectionServices.communicationTypes(token).enqueue(object : Callback<ArrayList<TipeKomunikasi>> {
            override fun onResponse(call: Call<ArrayList<TipeKomunikasi>>, response: Response<ArrayList<TipeKomunikasi>>) {
                if (response.isSuccessful) {
                    // A successful response with no body becomes an empty list, which leaves the
                    // dropdown empty rather than failing.
                    val body = response.body() ?: arrayListOf()
                    communicationTypeList.clear()
                    communicationTypeList.addAll(body.map { it.tipe_komunikasi })
                    val adapterTipe = ArrayAdapter(this@AddCustomActionActivity, android.R.layout.simple_list_item_1, communicationTypeList)
                    actvTipeKomunikasi.setAdapter(adapterTipe)
                } else {
                    // An error body can only be read once, and reading can throw; runCatching
                    // turns any failure into "" so the checks below still run.
                    val errBody = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
                    // Expiry is detected only by these two phrases in the body text,
                    // case-insensitive, never by status code alone.
                    val isExpired = errBody.contains("Signature has expired", ignoreCase = true) ||
                            errBody.contains("token_expired", ignoreCase = true)
                    // Picks the message shown to the user. A 401 or 500 with an expiry phrase
                    // forces a logout. A 400 shows the body's "message" field. Any other code
                    // shows, for example, "404, Not Found". A 401 without an expiry phrase falls
                    // through to that last branch.
                    val msg = when {
                        (response.code() == 401 || response.code() == 500) && isExpired -> {
                            // logout + ke login
                            Utils.forceLogoutAndGoLogin(this@AddCustomActionActivity)
                            "Session expired. Please login again."
                        }
                        response.code() == 400 -> {
                            // parse field "message" bila ada
                            runCatching {
                                // If the body is not a JSON object, parseString or asJsonObject
                                // throws. If "message" is missing, get returns null and asString
                                // throws. runCatching maps every such case to "Bad request".
                                val obj = JsonParser.parseString(errBody).asJsonObject
                                obj.get("message").asString
                            }.getOrElse { "Bad request" }
                        }
                        else -> "${response.code()}, ${response.message()}"
                    }
                    // In the expiry case, the snackbar is still shown after forceLogoutAndGoLogin
                    // returns.
                    showSnack(msg)
                }
            }

            // Network or conversion failures end up here. A null message falls back to a fixed
            // Indonesian text.
            override fun onFailure(call: Call<ArrayList<TipeKomunikasi>>, t: Throwable) {
                showSnack(t.message ?: "Terjadi kesalahan")
            }
        })
    }

    private fun setupActions() {

        // Registered with this activity as owner, so it is removed with the lifecycle. System back
        // and the toolbar button both go through handleBackPress(0).
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress(0)
            }
        })

        ibBack.setOnClickListener {
            handleBackPress(0)
        }

        // Maps the chosen label to its code, clears the topic and recipients, then fetches the
        // topics for the new code. The reset happens before the request so a stale topic cannot be
        // sent while the request is pending.
        @SuppressLint("RestrictedApi")
        fun handleTipeKomunikasiSelection(selectedItem: String) {
            // Labels are matched exactly. For example, "Bertanya" gives "A". A label not listed
            // gives "", and that empty code is still sent to the topics request.
            idTipeKomunikasi = when(selectedItem) {
                "Laporan" -> "L"
                "Informasi" -> "I"
                "Bertanya" -> "A"
                "Pengajuan" -> "R"
                "Penugasan" -> "T"
                "Approval" -> "P"
                else -> ""
            }
            // The topic and its recipients belong to the old type.
            idTentang = ""
            // filter=false sets the text without opening or filtering the dropdown.
            actvTentang.setText("", false)
            selectedRecipients.clear()
            renderRecipients()

            // Get Tentang dari API
            val tentangList = mutableListOf<String>()
            // A fresh tentangList is made for each selection, so each response installs a new
            // adapter instead of adding to the previous type's topics.
            APIMain.require().selectionServices.tentangs(Preferences.getAccessToken(this), idTipeKomunikasi).enqueue(object : Callback<ArrayList<Tentang>> {
                override fun onResponse(call: Call<ArrayList<Tentang>>, response: Response<ArrayList<Tentang>>) {
                    if (response.isSuccessful) {
                        // A null body adds nothing, which leaves an empty dropdown.
                        tentangList.addAll((response.body() ?: emptyList()).map { it.tentang })
                        val adapterTentang = ArrayAdapter(this@AddCustomActionActivity, android.R.layout.simple_list_item_1, tentangList)
                        actvTentang.setAdapter(adapterTentang)
                    }
                    else {
                        // Same error mapping as the type request, including the forced logout on
                        // an expired session.
                        val errBody = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
                        val isExpired = errBody.contains("Signature has expired", ignoreCase = true) ||
                                errBody.contains("token_expired", ignoreCase = true)
                        val msg = when {
                            (response.code() == 401 || response.code() == 500) && isExpired -> {
                                // logout + ke login
                                Utils.forceLogoutAndGoLogin(this@AddCustomActionActivity)
                                "Session expired. Please login again."
                            }
                            response.code() == 400 -> {
                                // parse field "message" bila ada
                                runCatching {
                                    val obj = JsonParser.parseString(errBody).asJsonObject
                                    obj.get("message").asString
                                }.getOrElse { "Bad request" }
                            }
                            else -> "${response.code()}, ${response.message()}"
                        }
                        showSnack(msg)
                    }
                }

                override fun onFailure(call: Call<ArrayList<Tentang>>, t: Throwable) {
                    // t.message.toString() turns a null message into the text "null", unlike the
                    // fallback used for types.
                    showSnack(t.message.toString())
                }
            })

        }

        // tanpa default apapun saat layar dibuka
        actvTipeKomunikasi.setOnItemClickListener { parent, _, position, _ ->
            val selectedItem = parent.getItemAtPosition(position).toString()
            // Only a real item click sets the type; typing text into the field does not change
            // idTipeKomunikasi.
            handleTipeKomunikasiSelection(selectedItem)
        }

        // buka dropdown saat diklik
        actvTipeKomunikasi.setOnClickListener { actvTipeKomunikasi.showDropDown() }
        // Opens the list on a tap instead of waiting for typed text. Before any type is chosen,
        // the topic dropdown has no adapter to show.
        actvTentang.setOnClickListener { actvTentang.showDropDown() }

        // Clears recipients before the request, so a slow or failed response leaves the list empty
        // rather than showing the previous topic's recipients.
        actvTentang.setOnItemClickListener { parent, _, position, _ ->

            selectedRecipients.clear()
            renderRecipients()

            val selectedTentang = parent.getItemAtPosition(position).toString()
            // Exact label match. For example, "Jadwal" gives "J". An unknown label gives "", and
            // recipients are still requested with it.
            idTentang = when(selectedTentang) {
                "Transaksi" -> "T"
                "Kegiatan" -> "G"
                "Orang" -> "O"
                "Aturan" -> "A"
                "Layanan" -> "L"
                "Jadwal" -> "J"
                "Sistem" -> "S"
                "Barang" -> "B"
                "Keadaan" -> "K"
                "Uang" -> "U"
                else -> ""
            }

            // Get all recipient based on idTipeKomunikasi & idTentang
            APIMain.require().selectionServices.recipients(Preferences.getAccessToken(this), idTipeKomunikasi, idTentang).enqueue(object : Callback<ArrayList<Pegawai>> {
                @SuppressLint("NotifyDataSetChanged")
                override fun onResponse(
                    call: Call<ArrayList<Pegawai>>,
                    response: Response<ArrayList<Pegawai>>
                ) {
                    if (response.isSuccessful) {
                        // Recipients for this type and topic. A null body becomes an empty list.
                        val pengguna = response.body() ?: arrayListOf()
                        // Ambil userData (Pengguna) tersimpan
                        val json = Preferences.getUserData(this@AddCustomActionActivity)
                        // The logged-in user is read from stored JSON on every response, not
                        // cached in the activity.
                        val userData = Gson().fromJson(json, Pengguna::class.java)
                        // Drops the logged-in user by employee code. Both codes are trimmed
                        // before they are compared.
                        val filtered = pengguna.filter { it.kode.trim() != userData.pegawai?.kode?.trim() }

                        // Both lists get the same filtered recipients, so every recipient returned
                        // for the topic starts out selected. Any recipients the user added by hand
                        // before this response are replaced.
                        recipientOptions.clear()
                        recipientOptions.addAll(filtered)
                        selectedRecipients.clear()
                        selectedRecipients.addAll(filtered)
                        renderRecipients()
                    }
                    else {
                        // Same error mapping as the other requests. selectedRecipients stays empty
                        // in this case because it was cleared before the call.
                        val errBody = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
                        val isExpired = errBody.contains("Signature has expired", ignoreCase = true) ||
                                errBody.contains("token_expired", ignoreCase = true)
                        val msg = when {
                            (response.code() == 401 || response.code() == 500) && isExpired -> {
                                // logout + ke login
                                Utils.forceLogoutAndGoLogin(this@AddCustomActionActivity)
                                "Session expired. Please login again."
                            }
                            response.code() == 400 -> {
                                // parse field "message" bila ada
                                runCatching {
                                    val obj = JsonParser.parseString(errBody).asJsonObject
                                    obj.get("message").asString
                                }.getOrElse { "Bad request" }
                            }
                            else -> "${response.code()}, ${response.message()}"
                        }
                        showSnack(msg)
                    }
                }

                override fun onFailure(call: Call<ArrayList<Pegawai>>, t: Throwable) {
                    // A null message becomes the text "null" here.
                    showSnack(t.message.toString())
                }
            })

        }

        // Lets the user choose between the camera and a file picker.
        btAttachment.setOnClickListener { showAttachmentPickerDialog() }

        // Fetches every possible recipient and opens the picker. The request is skipped when Utils
        // reports no network.
        tvAddRecipient.setOnClickListener {
            if (Utils.isNetworkAvailable(this)){
                showProgressDialog(true)
                // The progress dialog is hidden first in both callbacks, so it never stays open
                // after the request ends.
                APIMain.require().selectionServices.allRecipient(Preferences.getAccessToken(this)).enqueue(object : Callback<ArrayList<Pegawai>> {
                    override fun onResponse(call: Call<ArrayList<Pegawai>>, response: Response<ArrayList<Pegawai>>) {
                        showProgressDialog(false)
                        if (response.isSuccessful){
                            val allRecipient = response.body() ?: arrayListOf()
                            // Ambil userData (Pengguna) tersimpan
                            val json = Preferences.getUserData(this@AddCustomActionActivity)
                            val userData = Gson().fromJson(json, Pengguna::class.java)
                            // Removes the logged-in user by trimmed kode. If the stored user has
                            // no pegawai, the right side is null and nothing is removed.
                            val filtered = allRecipient.filter { it.kode.trim() != userData.pegawai?.kode?.trim() }
                            // The dialog filters the user out again and also removes recipients
                            // that are already selected.
                            showRecipientPickerDialog(ArrayList(filtered))
                        }
                        else {
                            val errBody = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
                            val isExpired = errBody.contains("Signature has expired", ignoreCase = true) ||
                                    errBody.contains("token_expired", ignoreCase = true)
                            val msg = when {
                                (response.code() == 401 || response.code() == 500) && isExpired -> {
                                    // logout + ke login
                                    Utils.forceLogoutAndGoLogin(this@AddCustomActionActivity)
                                    "Session expired. Please login again."
                                }
                                response.code() == 400 -> {
                                    // parse field "message" bila ada
                                    runCatching {
                                        val obj = JsonParser.parseString(errBody).asJsonObject
                                        obj.get("message").asString
                                    }.getOrElse { "Bad request" }
                                }
                                else -> "${response.code()}, ${response.message()}"
                            }
                            showSnack(msg)
                        }
                    }

                    override fun onFailure(call: Call<ArrayList<Pegawai>>, t: Throwable) {
                        showProgressDialog(false)
                        showSnack(t.message.toString())
                    }
                })
            }
            else {
                // Hides any dialog that might be left open before showing the offline snackbar
                // from a string resource.
                showProgressDialog(false)
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.no_internet_message),
                    Snackbar.LENGTH_LONG
                ).show()
            }

        }

        // Builds the request from whatever is currently chosen. Nothing here checks for an empty
        // type, topic, recipient list or description, so "" codes and an empty list are sent as
        // they are.
        btSend.setOnClickListener {
            showProgressDialog(true)
            // The sender is always sent as null. The serializeNulls Gson below writes it as an
            // explicit JSON null instead of leaving the field out.
            val senderKode: String? = null
            // Only the kode of each selected recipient is sent, in list order.
            val semuaKodePegawai: MutableList<String> = selectedRecipients.map { it.kode }.toMutableList()

            // Buat JSON Object
            val newAksi = PostAksi(senderKode, semuaKodePegawai, idTentang, idTipeKomunikasi, tietDescription.text.toString(), null)
            // serializeNulls also keeps the trailing null argument of PostAksi in the JSON.
            val gson = GsonBuilder().serializeNulls().create()
            val jsonData = gson.toJson(newAksi)
            // The JSON goes as a text body with a UTF-8 JSON media type, next to the file parts in
            // the multipart request.
            val dataBody = jsonData.toRequestBody("application/json; charset=utf-8".toMediaType())

            // Buat Files Multipart
            val filesParts: List<MultipartBody.Part> = attachments.map { itemAttachment ->
                with(Utils) { uriToMultipartPart(
                    partName = "files", // pastikan sama persis dengan backend
                    uri = itemAttachment.uri,
                    filenameOverride = itemAttachment.name
                ) }
            }

            // With no attachments, takeIf passes null instead of an empty list for the files
            // argument.
            APIMain.require().actionServices.add(Preferences.getAccessToken(this), dataBody, filesParts.takeIf { it.isNotEmpty() })
                .enqueue(object : Callback<Message> {
                    override fun onResponse(
                        call: Call<Message>,
                        response: Response<Message>
                    ) {
                        // On success the screen closes at once. The snackbar is attached to this
                        // activity's content view, so it goes away with the screen.
                        if (response.isSuccessful) {
                            showProgressDialog(false)
                            showSnack("Berhasil kirim aksi")
                            finish()
                        }
                        else {
                            // Unlike the lookups, this error path hides the progress dialog before
                            // mapping the error. The screen stays open so the user can retry.
                            showProgressDialog(false)
                            val errBody = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
                            val isExpired = errBody.contains("Signature has expired", ignoreCase = true) ||
                                    errBody.contains("token_expired", ignoreCase = true)
                            val msg = when {
                                (response.code() == 401 || response.code() == 500) && isExpired -> {
                                    // logout + ke login
                                    Utils.forceLogoutAndGoLogin(this@AddCustomActionActivity)
                                    "Session expired. Please login again."
                                }
                                response.code() == 400 -> {
                                    // parse field "message" bila ada
                                    runCatching {
                                        val obj = JsonParser.parseString(errBody).asJsonObject
                                        obj.get("message").asString
                                    }.getOrElse { "Bad request" }
                                }
                                else -> "${response.code()}, ${response.message()}"
                            }
                            showSnack(msg)
                        }
                    }

                    // The progress dialog is hidden on network failure too. A null message falls
                    // back to a fixed text.
                    override fun onFailure(call: Call<Message>, t: Throwable) {
                        showProgressDialog(false)
                        showSnack(t.message ?: "Gagal kirim")
                    }
                })

        }
    }

    /**
     * Long snackbar on the activity's root content view. Every message and error on this screen
     * goes through it.
     */
    @SuppressLint("RestrictedApi")
    fun showSnack(message: String) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Opens a searchable dialog of recipients that are not yet selected. Tapping a row adds that
     * recipient and closes the dialog. It removes the logged-in user itself, so callers may pass
     * an unfiltered list.
     */
    @SuppressLint("RestrictedApi")
    fun showRecipientPickerDialog(allRecipient: ArrayList<Pegawai>) {
        // Ambil userData (Pengguna) tersimpan
        val json = Preferences.getUserData(this@AddCustomActionActivity)
        val userData = Gson().fromJson(json, Pengguna::class.java)
        // Self-exclusion by trimmed kode. Selected recipients, by contrast, are matched by
        // untrimmed kode below.
        val filteredRemoteAll = allRecipient.filter { it.kode.trim() != userData.pegawai?.kode?.trim() }

        // An empty list after removing the user shows a message, and no dialog opens.
        if (filteredRemoteAll.isEmpty()) {
            showSnack("Daftar penerima kosong"); return
        }

        // base filter
        val baseList = filteredRemoteAll.filter { b -> selectedRecipients.none { it.kode == b.kode } }
        // For example, 5 fetched recipients with all 5 already selected give an empty baseList;
        // the user gets a message instead of an empty dialog.
        if (baseList.isEmpty()) {
            showSnack("Semua penerima sudah dipilih"); return
        }

        // Inflating with a null parent is fine here because the view is handed straight to the
        // dialog builder.
        val v = layoutInflater.inflate(R.layout.dialog_recipient_picker, null)
        val rv = v.findViewById<RecyclerView>(R.id.rv_recipient_picker)
        val sv = v.findViewById<SearchView>(R.id.sv_recipient)

        // The dialog is created before the adapter so the row callback can capture dlg and dismiss
        // it after a pick.
        val dlg = MaterialAlertDialogBuilder(this)
            .setTitle("Pilih Penerima")
            .setView(v)
            .setNegativeButton("Tutup", null)
            .create()                       // <-- buat instance dialog supaya bisa dismiss()

        // Checks for duplicates again at tap time by kode. A repeated pick shows a message and
        // leaves both the list and the dialog unchanged.
        val adapter = RecipientPickerAdapter { pegawai ->
            val existsInSelected = selectedRecipients.any { it.kode == pegawai.kode }
            if (existsInSelected) {
                showSnack("Penerima sudah dipilih")
                return@RecipientPickerAdapter
            }
            // add + refresh tampilan inline
            selectedRecipients.add(pegawai)
            renderRecipients()
            dlg.dismiss()
        }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        // Fixed size only tells the RecyclerView that content changes do not resize it; filtering
        // still updates the rows.
        rv.setHasFixedSize(true)

        // The dialog starts with every candidate; the search field narrows this same baseList.
        adapter.submitList(baseList)

        // === Live filter based on SearchView ===
        sv.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                applyRecipientFilter(adapter, baseList, query)
                return true // event handled
            }
            // Filters on every keystroke as well as on submit. Each call starts again from the
            // full baseList, so deleting characters brings rows back.
            override fun onQueryTextChange(newText: String?): Boolean {
                applyRecipientFilter(adapter, baseList, newText)
                return true // event handled
            }
        })

        dlg.show()
        sv.requestFocus() // opsional: langsung fokus agar IME muncul
    }

    /**
     * Hands the filtering to the shared AddTemplateActionActivity.applyFilter with the same three
     * arguments.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun applyRecipientFilter(
        adapter: RecipientPickerAdapter,
        baseList: List<Pegawai>,
        keyword: String?
    ) {
        // The same filter as the template screen's picker.
        AddTemplateActionActivity.applyFilter(adapter, baseList, keyword)
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, which
     * registerForActivityResult requires. TakePicture returns only a success flag, so the image
     * URI comes from cameraOutputUri, saved before launch.
     */
    private val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            cameraOutputUri?.let { addAttachment(it) }
        }
    }

    /**
     * OpenDocument returns null when the user cancels, and then nothing is added.
     */
    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Keeps read access to the picked document so the upload can still open it later on
            // send.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addAttachment(uri)
        }
    }

    /**
     * The index "which" follows the order of options: 0 is the camera and 1 is the file picker.
     */
    @SuppressLint("RestrictedApi")
    private fun showAttachmentPickerDialog() {
        val options = arrayOf("Kamera", "File Manager")
        MaterialAlertDialogBuilder(this)
            .setTitle("Pilih Attachment")
            .setItems(options) { _, which ->
                when (which) {
                    // The camera opens only after the CAMERA permission is granted, either already
                    // or through the request launcher.
                    0 -> openCameraWithPermission()
                    1 -> openFileManager()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Its callback continues to openCamera when permission is granted. On denial it shows a
     * message and adds no attachment.
     */
    private val requestCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                openCamera() // izin diberikan -> lanjut buka kamera
            } else {
                showSnack("Izin kamera ditolak") // (opsional) kasih info
            }
        }

    /**
     * Opens the camera directly when permission is already granted, and asks for it otherwise. The
     * launcher callback continues the flow either way.
     */
    private fun openCameraWithPermission() {
        val hasPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        if (hasPermission) {
            openCamera()
        } else {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Creates an empty temp file for the camera to write into, exposes it as a content URI, saves
     * that URI, then launches the capture.
     */
    private fun openCamera() {
        // The file lives in the app cache with an "ATTACH_" prefix and ".jpg" suffix. It is
        // created before capture, so a cancelled capture leaves an empty file behind.
        val imgFile = File.createTempFile("ATTACH_", ".jpg", cacheDir)
        // The authority must match a FileProvider declared as packageName + ".fileprovider" whose
        // paths include the cache directory; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", imgFile)
        // Must be set before launch, because the result callback reads it to know which file was
        // filled.
        cameraOutputUri = uri
        takePictureLauncher.launch(uri)
    }

    private fun openFileManager() {
        // Lets the user pick only images or PDFs.
        pickFileLauncher.launch(arrayOf("image/*", "application/pdf"))
    }

    /**
     * Adds an attachment unless the same URI is already present. It reads the MIME type and
     * display name from the content resolver, with fallbacks when either is missing.
     */
    @SuppressLint("RestrictedApi")
    private fun addAttachment(uri: Uri) {
        // Cegah duplikat berdasarkan URI
        if (attachments.any { it.uri == uri }) {
            showSnack("Lampiran sudah ditambahkan")
            return
        }

        // An unknown MIME type is stored as "".
        val type = contentResolver.getType(uri) ?: ""
        // If the provider gives no name, the item is labelled "Attachment".
        val name = queryDisplayName(uri) ?: "Attachment"

        attachments.add(AttachmentItem(uri, name, type))
        renderAttachments()
    }

    /**
     * Shows or hides the container and grid together, submits a copy of the list, and puts the
     * count on the button.
     */
    private fun renderAttachments() {
        val has = attachments.isNotEmpty()
        llAttachmentsContainer.visibility = if (has) View.VISIBLE else View.GONE
        attachmentAdapter.submitList(attachments.toList())
        rvAttachments.visibility = if (has) View.VISIBLE else View.GONE

        // For example, 3 attachments label the button "Lampiran (3)". With none, it falls back to
        // the string resource.
        val label = if (attachments.isNotEmpty())
            "Lampiran (${attachments.size})" else getString(R.string.lbl_lampiran)

        btAttachment.text = label
    }

    /**
     * Returns the provider's display name for the URI, or null. It is null when the query returns
     * no cursor, the column is missing or anything throws.
     */
    private fun queryDisplayName(uri: Uri): String? {
        // ambil nama tampil dari ContentProvider
        val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
        // runCatching turns exceptions such as a SecurityException or a failed read into null, so
        // addAttachment uses its fallback name.
        return runCatching {
            contentResolver.query(uri, projection, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // The result of moveToFirst is ignored. On an empty cursor getString throws, and
                // runCatching turns that into null.
                if (idx == -1) null else { c.moveToFirst(); c.getString(idx) }
            }
        }.getOrNull()
    }

}
