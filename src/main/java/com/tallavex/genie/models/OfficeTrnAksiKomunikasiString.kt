/*
 * Holds id, aksi_id and a String nilai; equality and copy cover all four properties.
 */
package com.tallavex.genie.models

data class OfficeTrnAksiKomunikasiString (
        val id : Int,
        val aksi_id : Int,
        val komunikasi_detail : KomunikasiDetail? = null,
        val nilai : String
)
