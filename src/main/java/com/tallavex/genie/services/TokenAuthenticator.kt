/*
 * Lets OkHttp recover from an authentication challenge by trading the stored refresh token for a
 * new access token with a synchronous AuthServices.refresh call. It saves that token, then retries
 * the failed request with it. Returning null at any step makes OkHttp give up and return the
 * challenge response.
 */
package com.tallavex.genie.services

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class TokenAuthenticator(
    private val tokenRepo: TokenRepository,
    private val authApi : AuthServices
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // Cegah loop tak terbatas (maks 2 percobaan)
        if (responseCount(response) >= 2) return null

        val refresh = tokenRepo.getRefreshToken() ?: return null
        // don't pass the response.request(), just use AuthServices.refresh()
        val refreshResp = try {
            authApi.refresh(refresh).execute()
        } catch (e: Exception) {
            return null
        }

        if (!refreshResp.isSuccessful) {
            return null
        }
        val newAccess = refreshResp.body()?.accessToken ?: return null
        tokenRepo.saveAccessToken("Bearer $newAccess")

        // Ulangi request semula dengan access token baru
        return response.request.newBuilder()
            .header("Authorization", "Bearer $newAccess")
            .build()
    }

    /**
     * Counts this response plus its priorResponse chain. A first challenge gives 1, and a
     * challenge on the retried request gives 2, so each call gets one refresh at most.
     */
    private fun responseCount(response: Response): Int {
        var r: Response? = response
        var c = 1
        while (r?.priorResponse != null) { r = r.priorResponse; c++ }
        return c
    }
}
