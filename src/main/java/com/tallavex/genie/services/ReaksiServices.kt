/*
 * Retrofit call that posts a reaction as multipart, with a "data" part and file parts that default
 * to an empty list, and parses the reply as ReaksiResponse.
 */
package com.tallavex.genie.services

import com.tallavex.genie.models.ReaksiResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ReaksiServices {

    @POST("reaksi/add")
    @Multipart
    fun add(
        @Header("Authorization") token: String?,
        @Part("data") data: RequestBody,
        @Part files: List<MultipartBody.Part> = emptyList()
    ): Call<ReaksiResponse>
}
