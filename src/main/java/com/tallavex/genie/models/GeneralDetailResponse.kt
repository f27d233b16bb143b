/*
 * Holds a detail result: optional counterpart, items that default to an empty list, and nullable
 * paging metadata.
 */
package com.tallavex.genie.models

data class GeneralDetailResponse(
    val counterpart: Pegawai? = null,
    val items: List<GeneralThreadItem> = emptyList(),
    val meta: Meta? = null
    ) {
    data class Meta(
        val page: Int? = null,
        val per_page: Int? = null,
        val total: Int? = null,
        val has_more: Boolean? = null,
        val next_page: Int? = null
    )
}
