package com.tallavex.genie.services

import com.google.gson.annotations.SerializedName

/* ---------- Refresh --------------- */
data class RefreshResponse(
    @SerializedName("access_token")
    val accessToken : String
)
