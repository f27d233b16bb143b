/*
 * Stores nilai as an unparsed String; only id, aksi_id and nilai must be supplied.
 */
package com.tallavex.genie.models

data class OfficeTrnAksiKomunikasiTanggal (
        val id : Int,
        val aksi_id : Int,
        val komunikasi_detail : KomunikasiDetail? = null,
        val nilai : String
)
