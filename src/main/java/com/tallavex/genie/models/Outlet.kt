/*
 * Immutable record holding an Int kode with nama and singkatan strings.
 */
package com.tallavex.genie.models

data class Outlet(
    val kode: Int,
    val nama: String,
    val singkatan: String
)
