/*
 * Immutable user record where only the username must be non-null.
 */
package com.tallavex.genie.models

data class Pengguna(
    val kode: Int,
    val pegawai: Pegawai?,
    val email: String?,
    val telephone: String?,
    val username: String
)
