package com.tallavex.genie.models

import android.net.Uri

// Data class untuk attachment
data class FormAttachment (
    val uri: Uri,
    val fileName: String,
    val mimeType: String
)
