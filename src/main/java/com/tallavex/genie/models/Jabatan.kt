/*
 * Pairs an integer kode with a nama string, both required.
 */
package com.tallavex.genie.models

data class Jabatan(
    val kode: Int,
    val nama: String
)
