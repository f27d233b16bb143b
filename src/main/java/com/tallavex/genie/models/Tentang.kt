/*
 * Read-only record; is_aktif and id_status_data default to 1, diubah_oleh to null.
 */
package com.tallavex.genie.models

data class Tentang(
    val id: String,
    val tentang: String,
    val keterangan: String?,
    val is_aktif: Int = 1,
    val id_status_data: Int = 1,
    val waktu_ubah: String,
    val diubah_oleh: Int? = null
)
