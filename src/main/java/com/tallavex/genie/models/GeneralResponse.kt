package com.tallavex.genie.models

// MODEL
data class GeneralResponse(
    val items: ArrayList<GeneralThreadItem>? = ArrayList()
)
