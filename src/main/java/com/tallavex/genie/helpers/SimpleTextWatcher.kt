/*
 * Adapts TextWatcher to a single callback that gets the whole current text on each change, with
 * null turned into an empty string.
 */
package com.tallavex.genie.helpers

import android.text.Editable
import android.text.TextWatcher

class SimpleTextWatcher(private val onChanged: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onChanged(s?.toString().orEmpty())
    }

    override fun afterTextChanged(s: Editable?) {}
}
