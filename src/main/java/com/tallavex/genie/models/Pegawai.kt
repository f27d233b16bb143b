/*
 * Immutable record keyed by a String kode; outlet, jabatan and outlets are nullable with no
 * defaults, so every constructor call passes them.
 */
package com.tallavex.genie.models

import java.util.ArrayList

data class Pegawai (
    val kode: String,
    val nama: String,
    val outlet: Outlet?,
    val jabatan: Jabatan?,
    val mulai_bekerja: String,
    val id_kelamin: String,
    val outlets: ArrayList<Outlet>?
    )
