/*
 * Holds one resolved attachment: display label, file name, relative path, URL.
 */
package com.tallavex.genie.helpers

data class AttachmentItem(
    val label: String,
    val fileName: String,
    val relativePath: String,
    val url: String
)
