/*
 * Declares Retrofit GET endpoints that load choices in sequence: communication types, then tentang
 * items for a chosen type id, then employees for both the type and tentang ids. It also declares
 * full komunikasi and employee lists. Each call passes the Authorization value through unchanged
 * and returns a Call that the caller must execute.
 */
package com.tallavex.genie.services

import com.tallavex.genie.models.Komunikasi
import com.tallavex.genie.models.Pegawai
import com.tallavex.genie.models.Tentang
import com.tallavex.genie.models.TipeKomunikasi

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface SelectionServices {
    @GET("topics")
    fun communicationTypes(
        @Header("Authorization") token: String?
    ): Call<ArrayList<TipeKomunikasi>>

    @GET("tentang")
    fun tentangs(
        @Header("Authorization") token: String?,
        @Query("id_tipe_komunikasi")idTipeKomunikasi: String
    ): Call<ArrayList<Tentang>>

    /**
     * Takes the same type id given to tentangs plus the id of one returned Tentang.
     */
    @GET("penerima")
    fun recipients(
        @Header("Authorization") token: String?,
        @Query("id_tipe_komunikasi")idTipeKomunikasi: String,
        @Query("id_tentang")idTentang:String
    ): Call<ArrayList<Pegawai>>

    @GET("komunikasi")
    fun komunikasi(@Header("Authorization") token: String?): Call<ArrayList<Komunikasi>>

    @GET("list_pegawai")
    fun allRecipient(@Header("Authorization") token: String?): Call<ArrayList<Pegawai>>
}
