/*
 * Holds one element of a Komunikasi's komunikasi_detail list; defaults let callers omit most
 * optional fields.
 */
package com.tallavex.genie.models

/**
 * Flags are Ints that default to 1 or 0; nilai_pemicu and operator_pemicu are nullable but have no
 * default, so callers must still pass them.
 */
data class KomunikasiDetail(
    val kode: Int?=null,
    val kode_komunikasi: Int,
    val urutan: Int?=null,
    val id_jenis_isian: Int,
    val jenis_isian: OfficeRefJenisIsian?=null,
    val isian: String,
    val petunjuk: String?=null,
    val is_wajib: Int=1,
    val is_aktif: Int=1,
    val nilai_pemicu: String?,
    val is_wajib_kondisional: Int=0,
    val id_tahap_isian: String="A",
    val operator_pemicu: String?,
    val kode_detail_induk: Int?=null,
    val is_separator: Int=0,
    val is_pertanyaan: Int=0,
    val is_rantai_komunikasi: Int=0,
    val is_pemicu_tindak_lanjut_isian: Int=0,
    val max_item: Int,
    val min_item: Int
)
