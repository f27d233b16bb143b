/*
 * Receives the employee list for AddTemplateActionActivity. On success it fills the activity's
 * recipient options and selects every returned employee except the logged-in one, then asks the
 * activity to redraw. On an HTTP error it turns the response into a snackbar message, and an
 * expired token forces logout.
 */
package com.tallavex.genie.activities

import com.tallavex.genie.helpers.Utils
import com.tallavex.genie.models.Pegawai
import com.tallavex.genie.models.Pengguna
import com.google.gson.JsonParser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InitDataCallback(private val userData: Pengguna, private val activity: AddTemplateActionActivity) : Callback<ArrayList<Pegawai>> {
    override fun onResponse(
        call: Call<ArrayList<Pegawai>?>,
        response: Response<ArrayList<Pegawai>?>
    ) {
        // Both sides are trimmed before comparing. If the session has no employee code, this is
        // empty, and only a server code that trims to empty would be excluded.
        val sessionEmployeeCode = userData.pegawai?.kode?.trim().orEmpty()
        if (response.isSuccessful) {
            val recipients = response.body().orEmpty().filter { it.kode.trim() != sessionEmployeeCode }
            // Both lists are cleared before refilling, so repeated responses do not add
            // duplicates. The selection starts as a full copy of the options, meaning every
            // recipient is selected by default.
            activity.recipientOptions.apply {
                clear()
                addAll(recipients)
            }
            activity.selectedRecipients.apply {
                clear()
                addAll(recipients)
            }
            activity.renderRecipients()
        } else {
            val errBody =
                runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
            val sessionExpired = errBody.contains("Signature has expired", true) ||
                errBody.contains("token_expired", true)
            // For example, a 401 whose body contains "token_expired" logs out. A 400 with body
            // {"message":"x"} shows "x", and a 400 with a non-JSON body shows "Bad request". A 404
            // shows "404, Not Found".
            val errorNote = if ((response.code() == 401 || response.code() == 500) && sessionExpired) {
                Utils.forceLogoutAndGoLogin(activity)
                "Session expired. Please login again."
            } else if (response.code() == 400) {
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
        // A null exception message is shown as the text "null".
        activity.showSnack(t.message.toString())
    }

}
