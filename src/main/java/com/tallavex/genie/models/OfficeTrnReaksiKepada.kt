/*
 * Immutable record of one kode_kepada entry under a reaksi_id; id_status_komunikasi,
 * id_kotak_pesan and the is_* Ints have defaults, while both waktu strings must be given.
 */
package com.tallavex.genie.models

data class OfficeTrnReaksiKepada (
    val id: Int,
    val reaksi_id: Int,
    val kode_kepada: String,
    val id_status_komunikasi: String = "T",
    val id_kotak_pesan: Int = 1,
    val is_adhoc: Int = 0,
    val is_aktif: Int = 0,
    val is_selesai: Int = 0,
    val waktu_buat: String,
    val waktu_ubah: String
    )
