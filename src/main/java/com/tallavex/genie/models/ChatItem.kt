package com.tallavex.genie.models

import com.google.gson.JsonObject

// MODEL
data class ChatItem(
    val id: String,
    val senderKode: String?,
    val senderName: String?,
    val senderJob: String?,
    val senderOutlet: String?,

    val message: JsonObject?,

    val timeText: String?,
    val isMine: Boolean,
    val isSameSenderAsPrev: Boolean
)
