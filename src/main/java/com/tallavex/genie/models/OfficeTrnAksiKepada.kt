/*
 * Links an aksi_id to the Pegawai recipient named by kode_kepada.
 */
package com.tallavex.genie.models

/**
 * The status and flag fields have defaults, but the ids, the recipient and both timestamps must be
 * supplied.
 */
data class OfficeTrnAksiKepada(
    val id: Int,
    val aksi_id: Int,
    val kode_kepada: String,
    val kepada: Pegawai,
    val id_status_komunikasi: String = "T",
    val id_kotak_pesan: Int = 1,
    val is_adhoc: Int = 0,
    val is_aktif: Int = 0,
    val is_selesai: Int = 0,
    val id_status_data: Int = 1,
    val waktu_buat: String,
    val waktu_ubah: String
)
