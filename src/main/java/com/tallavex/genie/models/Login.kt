/*
 * Bundles an access token and a refresh token with a Pengguna.
 */
package com.tallavex.genie.models

data class Login(
    val access_token: String,
    val refresh_token: String,
    val user: Pengguna
)
