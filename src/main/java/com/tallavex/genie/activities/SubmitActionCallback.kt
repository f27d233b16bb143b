/*
 * Handles the result of submitting a template action. The progress dialog is hidden first. On
 * success the server's message, or "Berhasil", is shown and the activity finishes. On an HTTP
 * error the raw error body is shown, and on a network failure the exception message, or "Gagal".
 */
package com.tallavex.genie.activities

import com.tallavex.genie.models.Message
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SubmitActionCallback(private val activity: AddTemplateActionActivity) : Callback<Message> {
    override fun onResponse(
        call: Call<Message?>,
        response: Response<Message?>
    ) {
        activity.showProgressDialog(false)
        if (response.isSuccessful) {
            val message = response.body()?.message ?: "Berhasil"
            activity.showSnack(message)
            activity.finish()
        } else {
            val errBody = runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
            // An empty error body falls back to the code and reason, for example "500 Internal
            // Server Error".
            activity.showSnack(errBody.ifBlank { "${response.code()} ${response.message()}" })
        }
    }
    override fun onFailure(
        call: Call<Message?>,
        t: Throwable
    ) {
        activity.showProgressDialog(false)
        activity.showSnack(t.message ?: "Gagal")
    }
}
