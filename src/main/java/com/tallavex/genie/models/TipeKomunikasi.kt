/*
 * Mirrors Tentang's fields and defaults, with tipe_komunikasi in place of the tentang field.
 */
package com.tallavex.genie.models

data class TipeKomunikasi(
    val id: String,
    val tipe_komunikasi: String,
    val keterangan: String?,
    val is_aktif: Int = 1,
    val id_status_data: Int = 1,
    val waktu_ubah: String,
    val diubah_oleh: Int? = null
)
