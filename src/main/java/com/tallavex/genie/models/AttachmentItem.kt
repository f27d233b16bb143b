/*
 * Holds one attachment's Uri together with its name and MIME type.
 */
package com.tallavex.genie.models

import android.net.Uri

data class AttachmentItem (
    val uri: Uri,
    val name: String,
    val mime: String
)
