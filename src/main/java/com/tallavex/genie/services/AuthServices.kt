/*
 * Retrofit endpoints for login, logout at a caller-given path, and refresh. Refresh sends the
 * refresh token as its Authorization value, and ExpiredRetryInterceptor reads accessToken from the
 * RefreshResponse it returns.
 */
package com.tallavex.genie.services

import com.tallavex.genie.models.Login
import com.tallavex.genie.models.Message

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface AuthServices {
    @POST("login")
    fun login(
        @Body requestBody: RequestBody
    ): Call<Login>

    @DELETE("{path}")
    fun logoutDynamic(
        @Path("path") path: String,
        @Header("Authorization") token: String?
    ): Call<Message>

    @POST("auth/refresh")
    fun refresh(
        @Header("Authorization") refreshAuthorization: String
    ): Call<RefreshResponse>

}
