/*
 * Mutable holder; reaksi_id defaults to null, and every other field must be supplied.
 */
package com.tallavex.genie.models

data class ReaksiPost(
    var aksi_id: Int,
    var jenis_reaksi: String,
    var reaksi_id: Int? = null,
    var tentang: String,
    var topic: String,
    var uraian: String
)
