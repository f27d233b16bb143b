/*
 * Declares the four fixed source values, with no behaviour attached.
 */
package com.tallavex.genie.helpers

enum class Source {
    AKSI, REAKSI, AKSI_LAMPIRAN, UNKNOWN
}
