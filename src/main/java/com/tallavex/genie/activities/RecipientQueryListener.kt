/*
 * Filters the recipient picker whenever the search text changes or is submitted. Both events call
 * AddTemplateActionActivity.applyFilter on the same fixed base list, so each query starts again
 * from the full list.
 */
package com.tallavex.genie.activities

import androidx.appcompat.widget.SearchView
import com.tallavex.genie.adapters.RecipientPickerAdapter
import com.tallavex.genie.models.Pegawai

class RecipientQueryListener(
    private val pickerAdapter: RecipientPickerAdapter,
    private val baseList: List<Pegawai>
) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String?): Boolean {
        AddTemplateActionActivity.applyFilter(pickerAdapter, baseList, query)
        // Returning true marks the event as handled, so SearchView takes no default action.
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        AddTemplateActionActivity.applyFilter(pickerAdapter, baseList, newText)
        return true
    }
}
