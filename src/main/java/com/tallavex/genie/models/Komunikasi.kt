/*
 * Groups string and integer fields with an optional list of KomunikasiDetail entries that can be
 * changed in place.
 */
package com.tallavex.genie.models

data class Komunikasi(
    val kode: Int,
    val id_tipe_komunikasi: String,
    val id_tentang: String,
    val komunikasi: String,
    val id_status_data: Int,
    val komunikasi_detail: ArrayList<KomunikasiDetail>?
)
