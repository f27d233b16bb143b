/*
 * Sets a JSON Content-Type and, when the repository holds a non-blank access token, replaces any
 * Authorization header with that token. The stored token therefore overrides values passed per
 * call.
 */
package com.tallavex.genie.services

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val tokenRepo: TokenRepository) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val b = original.newBuilder()
            .header("Content-Type", "application/json")

        val access = tokenRepo.getAccessToken()
        if (!access.isNullOrBlank()) {
            b.header("Authorization", access)
        }
        return chain.proceed(b.method(original.method, original.body).build())
    }
}
