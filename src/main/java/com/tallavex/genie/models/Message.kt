package com.tallavex.genie.models

/**
 * Body { "message": … } yang dikembalikan server; message bisa kosong.
 */
data class Message(
    val message: String?
)
