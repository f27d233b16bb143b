/*
 * Read-only holder pairing a message and reaksi_id with an InboxThreadResponse.
 */
package com.tallavex.genie.models

data class ReaksiResponse(
    val message: String,
    val reaksi_id: Int,
    val thread: InboxThreadResponse
)
