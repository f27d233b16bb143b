/*
 * Mutable payload for posting an action; kode and the detail list may be null.
 */
package com.tallavex.genie.models

data class PostAksi (
    var kode: String?,
    var kepada: List<String>,
    var tentang: String,
    var topic: String,
    var uraian: String,
    var komunikasiDetail: ArrayList<KomunikasiDetail>?
)
