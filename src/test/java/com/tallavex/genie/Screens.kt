package com.tallavex.genie

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Texts of the shown TextViews under [v], in layout order. */
fun texts(v: View): List<String> = when {
    !v.isShown -> emptyList()
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    v is TextView -> listOf(v.text.toString())
    else -> emptyList()
}
