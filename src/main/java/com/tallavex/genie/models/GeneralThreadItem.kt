/*
 * One list item where tipe and aksi are required, unread_count defaults to zero and every other
 * field defaults to null.
 */
package com.tallavex.genie.models

data class GeneralThreadItem(
    val counterpart: String? = null,
    val tipe: String,
    val aksi: Aksi,
    val unread_count: Int = 0,
    val reaksi: Reaksi? = null,
    val is_unread: Boolean? = null,
    val is_aktif: Int? = null
)
