/*
 * Lists templates by title and passes the tapped one to onClick.
 */
package com.tallavex.genie.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.R
import com.tallavex.genie.models.AddActionItem

/**
 * actions is the caller's own list, not a copy: the caller changes it and calls
 * notifyDataSetChanged.
 */
class AddActionAdapter(
    private val actions: MutableList<AddActionItem>,
    private val onClick: (AddActionItem) -> Unit
) : RecyclerView.Adapter<AddActionAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_add_action, parent, false)
        return VH(v)
    }

    override fun getItemCount() = actions.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = actions[position]
        holder.tvName.text = item.title
        // The listener captures the item bound at this position. After the caller changes the
        // list, it must notify the adapter, or a tap may hand over the item from the old position.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name_item_add_action)
    }
}
