/*
 * Holds an id, an aksi_id and a String nilai; komunikasi_detail defaults to null.
 */
package com.tallavex.genie.models

data class OfficeTrnAksiKomunikasiLampiran  (
        val id : Int,
        val aksi_id : Int,
        val komunikasi_detail : KomunikasiDetail? = null,
        val nilai : String
)
