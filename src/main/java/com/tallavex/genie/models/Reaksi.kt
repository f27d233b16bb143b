/*
 * Immutable reaction record in which only id, pembuat, uraian and waktu_buat have no default
 * value.
 */
package com.tallavex.genie.models

data class Reaksi (
        val id: Int,
        val id_aksi: Int? = null,
        val id_reaksi: Int? = null,
        val id_jenis_reaksi: String? = null,
        val kode_komunikasi: Int? = null,
        val tentang: Tentang? = null,
        val tipe_komunikasi: TipeKomunikasi? = null,
        val pembuat: Pegawai,
        val uraian: String?,
        val waktu_buat: String,
        val kepada_reaksi: ArrayList<OfficeTrnReaksiKepada>? = null,
        val lampiran_reaksi: ArrayList<OfficeTrnReaksiLampiran>? = null
)
