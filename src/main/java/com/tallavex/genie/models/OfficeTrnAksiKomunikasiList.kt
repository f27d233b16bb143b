/*
 * Adds an Int baris beside the String nilai; komunikasi_detail may be omitted and then stays null.
 */
package com.tallavex.genie.models

data class OfficeTrnAksiKomunikasiList (
        val id : Int,
        val aksi_id : Int,
        val komunikasi_detail : KomunikasiDetail? = null,
        val baris : Int,
        val nilai : String
)
