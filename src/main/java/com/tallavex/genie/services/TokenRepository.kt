/*
 * Binds the Preferences token getters and setter to one Context, so callers need no Context.
 */
package com.tallavex.genie.services

import android.content.Context

import com.tallavex.genie.helpers.Preferences

class TokenRepository(private val ctx: Context) {
    fun getAccessToken() = Preferences.getAccessToken(ctx)
    fun getRefreshToken() = Preferences.getRefreshToken(ctx)
    fun saveAccessToken(token: String) = Preferences.setAccessToken(ctx, token)
}
