/*
 * Shows attachment names as removable chips, drawn from a private copy of the list it is given.
 */
package com.tallavex.genie.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.R
import com.tallavex.genie.models.AttachmentItem

/**
 * Attachment chips. onRemove receives the item whose remove button was tapped.
 */
class AttachmentAdapter(
    private val onRemove: (AttachmentItem) -> Unit
) : RecyclerView.Adapter<AttachmentAdapter.VH>() {

    private val items = mutableListOf<AttachmentItem>()

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newItems: List<AttachmentItem>) {
        // The given list is copied, so changes to the caller's list show only after another
        // submitList, and every row is redrawn each time.
        items.clear(); items.addAll(newItems); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_attachment_chip, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tvName.text = item.name
        // Tapping remove only reports the item. The adapter keeps it until the caller submits a
        // list without it.
        holder.ibRemove.setOnClickListener { onRemove(item) }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name_attachment_chip)
        val ibRemove: ImageButton = itemView.findViewById(R.id.ib_remove_attachment_chip)
    }
}
