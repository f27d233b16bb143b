/*
 * Fetches the employees for the recipient picker dialog. The progress dialog is hidden first on
 * every path. On success the picker opens with every employee except the current user, who is read
 * from stored preferences. On an HTTP error a message is built from the status code and error body
 * and shown as a snackbar, and an expired session logs out.
 */
package com.tallavex.genie.activities

import com.tallavex.genie.helpers.Preferences
import com.tallavex.genie.helpers.Utils
import com.tallavex.genie.models.Pegawai
import com.tallavex.genie.models.Pengguna
import com.google.gson.Gson
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShowRecipientPickerCallback(private val activity: AddTemplateActionActivity) : Callback<ArrayList<Pegawai>> {
    override fun onResponse(
        call: Call<ArrayList<Pegawai>?>,
        response: Response<ArrayList<Pegawai>?>
    ) {
        activity.showProgressDialog(false)
        if (response.isSuccessful) {
            // The current user is parsed from the JSON kept in Preferences on every response
            // rather than passed in.
            val user = Gson().fromJson(Preferences.getUserData(activity), Pengguna::class.java)
            // The trimmed server code is compared with the trimmed stored code, so the current
            // user is excluded from the picker.
            val employees = response.body().orEmpty().filter { it.kode.trim() != user.pegawai?.kode?.trim() }
            // The picker receives a new ArrayList built from the filtered result.
            activity.showRecipientPickerDialog(ArrayList(employees))
        } else {
            val errBody = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
            val sessionExpired = errBody.contains("Signature has expired", true) ||
                errBody.contains("token_expired", true)
            // Session expiry is detected by text in the error body, ignoring case, and only on 401
            // or 500. A 401 without those phrases falls through and shows "401, Unauthorized".
            val errorNote = if ((response.code() == 401 || response.code() == 500) && sessionExpired) {
                Utils.forceLogoutAndGoLogin(activity)
                "Session expired. Please login again."
            } else if (response.code() == 400) {
                // A 400 body such as {"message":"Kode wajib"} shows "Kode wajib". A body that is
                // not JSON, or lacks the field, shows "Bad request".
                runCatching {
                    JsonParser.parseString(errBody).asJsonObject.get("message")
                        .asString
                }.getOrDefault("Bad request")
            } else {
                "${response.code()}, ${response.message()}"
            }
            activity.showSnack(errorNote)
        }
    }

    override fun onFailure(
        call: Call<ArrayList<Pegawai>?>,
        t: Throwable
    ) {
        // The dialog is hidden here as well, so a network failure does not leave the loader on
        // screen.
        activity.showProgressDialog(false)
        activity.showSnack(t.message.toString())
    }
}
