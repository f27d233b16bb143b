/*
 * Immutable Kotlin data holder for one Aksi record: an id, required Komunikasi, Tentang and
 * Pegawai references, text fields, and optional lists and typed aksi_komunikasi values that
 * default to null.
 */
package com.tallavex.genie.models

/**
 * selesai is a String that defaults to "T", not a Boolean. The nullable lists stay null, not
 * empty, when omitted, so callers must null-check them before iterating. As a data class, its
 * equals, hashCode and copy() cover every constructor property.
 */
data class Aksi(
    val id: Int,
    val komunikasi: Komunikasi,
    val tentang: Tentang,
    val tipe_komunikasi: TipeKomunikasi? = null,
    val pembuat: Pegawai,
    val uraian: String,
    val selesai: String = "T",
    val waktu_buat: String,
    val kepada: ArrayList<OfficeTrnAksiKepada>? = null,
    val lampiran: ArrayList<OfficeTrnAksiLampiran>? = null,
    val reaksi: ArrayList<Reaksi>? = null,
    val aksi_komunikasi_angka: OfficeTrnAksiKomunikasiAngka? = null,
    val aksi_komunikasi_jam: OfficeTrnAksiKomunikasiJam? = null,
    val aksi_komunikasi_lampiran: ArrayList<OfficeTrnAksiKomunikasiLampiran>? = null,
    val aksi_komunikasi_list: ArrayList<OfficeTrnAksiKomunikasiList>? = null,
    val aksi_komunikasi_pecahan: OfficeTrnAksiKomunikasiPecahan? = null,
    val aksi_komunikasi_string: OfficeTrnAksiKomunikasiString? = null,
    val aksi_komunikasi_tanggal: OfficeTrnAksiKomunikasiTanggal? = null,
    val aksi_komunikasi_teks: OfficeTrnAksiKomunikasiTeks? = null,
    val aksi_komunikasi_waktu: OfficeTrnAksiKomunikasiWaktu? = null
)
