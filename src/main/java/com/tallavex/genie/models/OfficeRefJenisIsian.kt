/*
 * A reference entry pairing an integer id with a nama_jenis_isian text.
 */
package com.tallavex.genie.models

data class OfficeRefJenisIsian(
    val id: Int,
    val nama_jenis_isian: String
)
