/*
 * Holds a list of RawMessage items and a Meta value, either possibly null.
 */
package com.tallavex.genie.models

data class InboxThreadResponse(
    val items: List<RawMessage>?,
    val meta: Meta?
)
