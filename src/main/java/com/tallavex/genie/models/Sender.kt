/*
 * Read-only holder whose three fields may each be null.
 */
package com.tallavex.genie.models

data class Sender(
    val nama: String?,
    val jabatan: Jabatan?,
    val outlet: Outlet?
)
