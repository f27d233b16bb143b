/*
 * Retrofit endpoints for paged inbox detail by counterpart, a paged thread by counterpart and aksi
 * id, a general list by id, and marking an item read. Each takes an Authorization value per call.
 * When the stored token is non-blank, HeaderInterceptor replaces that value with it.
 */
package com.tallavex.genie.services

import com.tallavex.genie.models.GeneralDetailResponse
import com.tallavex.genie.models.GeneralResponse
import com.tallavex.genie.models.InboxThreadResponse
import com.tallavex.genie.models.Message

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface GeneralServices {

    @GET("inbox/detail")
    fun detail(
        @Header("Authorization") token: String?,
        @Query("counterpart_kode") counterPartKode: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): Call<GeneralDetailResponse>

    @GET("inbox/thread")
    fun threadDetail(
        @Header("Authorization") token: String?,
        @Query("counterpart_kode") counterpart: String,
        @Query("aksi_id") aksiId: Int,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int
    ): Call<InboxThreadResponse>

    @GET("general/list")
    fun list(
        @Header("Authorization") token: String?,
        @Query("general_id") generalId: Int
    ): Call<GeneralResponse>

    /**
     * POST with no body: both values travel in the query string.
     */
    @POST("inbox/readed")
    fun readed(
        @Header("Authorization") token: String?,
        @Query("aksi_reaksi_id") aksiReaksiId: Int,
        @Query("tipe") tipe: String
    ): Call<Message>
}
