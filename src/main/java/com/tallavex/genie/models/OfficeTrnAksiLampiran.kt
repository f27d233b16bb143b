/*
 * Immutable record linking a String aksi_id to a path_to_arsip string.
 */
package com.tallavex.genie.models

data class OfficeTrnAksiLampiran(
    val id: Int,
    val aksi_id: String,
    val path_to_arsip: String
)
