/*
 * Only nilai is required, because id, aksi_id and komunikasi_detail all default to null.
 */
package com.tallavex.genie.models

data class OfficeTrnAksiKomunikasiTeks (
        val id : Int? = null,
        val aksi_id : Int? = null,
        val komunikasi_detail : KomunikasiDetail? = null,
        val nilai : String
)
