/*
 * Immutable record linking a String reaksi_id to a path_to_arsip string.
 */
package com.tallavex.genie.models

data class OfficeTrnReaksiLampiran(
    val id: Int,
    val reaksi_id: String,
    val path_to_arsip: String
)
