/*
 * Holds a message whose body stays an untyped Gson JsonObject, possibly null.
 */
package com.tallavex.genie.models

import com.google.gson.JsonObject

data class RawMessage(val id: String?, val sender_kode: String, val sender: Sender?, val message: JsonObject?, val waktu_buat: String?, val tipe: String?)
