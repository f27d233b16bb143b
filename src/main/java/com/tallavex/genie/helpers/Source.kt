package com.tallavex.genie.helpers

private enum class Source {
    AKSI, REAKSI, AKSI_LAMPIRAN, UNKNOWN
}
