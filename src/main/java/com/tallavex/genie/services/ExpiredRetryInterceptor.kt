/*
 * Retries a request once after refreshing the access token when the server reports expiry in a 500
 * body rather than a 401. TokenRepository supplies the refresh token and stores the new access
 * token, and the refresh goes through the plain AuthServices.
 */
package com.tallavex.genie.services

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class ExpiredRetryInterceptor(
    private val tokenRepo: TokenRepository,
    private val authServices: AuthServices
) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val resp = chain.proceed(req)

        if (resp.code == 500) {
            // peekBody copies up to 1 MiB without consuming, so the original body stays readable
            // when no retry happens.
            val peek = resp.peekBody(1024 * 1024).string() // tenagka: peek, bukan consume penuh
            val looksExpired =
                peek.contains("token_expired", true) || peek.contains("Signature has expired", true) // kasus 500 generic meski expired
            if (looksExpired) {
                // ambil refresh token
                val refresh = tokenRepo.getRefreshToken()
                if (!refresh.isNullOrBlank()) {
                    // panggil refresh SINKRON dengan Retrofit (bukan OkHttp langsung)
                    val r = try {
                        authServices.refresh(refresh).execute()
                    } catch (e: Exception) {
                        null
                    }

                    val newAccess = r?.body()?.accessToken
                    // An exception, a non-2xx status or a blank accessToken all fall through and
                    // return the original 500 response.
                    if (r?.isSuccessful == true && !newAccess.isNullOrBlank()) {
                        // Stored with the "Bearer " prefix because HeaderInterceptor sends the
                        // stored value unchanged.
                        tokenRepo.saveAccessToken("Bearer $newAccess")
                        val req2 = req.newBuilder()
                            .header("Authorization", "Bearer $newAccess")
                            .build()
                        // The first response is closed before the retry, and the retried response
                        // is returned even if it fails, so each call retries at most once.
                        resp.close()
                        return chain.proceed(req2)
                    }
                }
            }
        }
        return resp
    }
}
