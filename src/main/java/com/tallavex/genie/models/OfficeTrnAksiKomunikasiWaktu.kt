/*
 * Immutable record tying a nilai string to aksi_id; komunikasi_detail can be omitted and defaults
 * to null.
 */
package com.tallavex.genie.models

data class OfficeTrnAksiKomunikasiWaktu(
    val id: Int,
    val aksi_id: Int,
    val komunikasi_detail: KomunikasiDetail? = null,
    val nilai: String
)
