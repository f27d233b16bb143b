/*
 * Stores a string nilai for an aksi_id, and komunikasi_detail defaults to null.
 */
package com.tallavex.genie.models

data class OfficeTrnAksiKomunikasiJam(
    val id: Int,
    val aksi_id: Int,
    val komunikasi_detail: KomunikasiDetail? = null,
    val nilai: String
)
