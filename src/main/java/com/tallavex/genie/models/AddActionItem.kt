package com.tallavex.genie.models

/**
 * Data class AddActionItem
 * Data class ini digunakan untuk menyimpan data action item
 */
data class AddActionItem(
    val id: Int,
    val title: String,
    val idTentang: String? = null,
    val idKomunikasi: String? = null,
    val komunikasi_detail: ArrayList<KomunikasiDetail>? = null
) {
}
