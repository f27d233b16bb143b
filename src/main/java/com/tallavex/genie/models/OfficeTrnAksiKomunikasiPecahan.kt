/*
 * Carries nilai as a Float rather than a String; komunikasi_detail defaults to null.
 */
package com.tallavex.genie.models

data class OfficeTrnAksiKomunikasiPecahan (
        val id : Int,
        val aksi_id : Int,
        val komunikasi_detail : KomunikasiDetail? = null,
        val nilai : Float
)
