/*
 * Paging details in which every field is nullable, so any may be absent.
 */
package com.tallavex.genie.models

data class Meta(
    val page: Int?,
    val per_page: Int?,
    val total: Int?,
    val has_more: Boolean?,
    val next_page: Int?
)
