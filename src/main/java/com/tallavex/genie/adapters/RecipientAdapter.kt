/*
 * Shows the selected Pegawai as rows that each have a name, a gender-based avatar and a remove
 * button. Tapping remove only passes that person to onRemove. The adapter never drops the row by
 * itself; its contents change only through submitList.
 */
package com.tallavex.genie.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.R
import com.tallavex.genie.helpers.Utils
import com.tallavex.genie.models.Pegawai
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView

class RecipientAdapter(
    private val onRemove: (Pegawai) -> Unit
) : RecyclerView.Adapter<RecipientAdapter.VH>() {

    /**
     * This list is owned by the adapter, so later changes to the caller's list have no effect
     * until it is submitted again.
     */
    private val items = mutableListOf<Pegawai>()

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newItems: List<Pegawai>) {
        // The new items are copied in and every row is redrawn without diffing, which is
        // acceptable for short recipient lists.
        items.clear(); items.addAll(newItems); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recipient, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tvName.text = item.nama

        // The avatar drawable follows Utils.isFemale on id_kelamin, and any value it rejects shows
        // the man icon.
        val isFemale = Utils.isFemale(item.id_kelamin)
        holder.ivAvatar.setImageResource(if (isFemale) R.drawable.ic_woman else R.drawable.ic_man)

        // The listener is reassigned on every bind because holders are recycled, and the lambda
        // captures the person bound at this position.
        holder.btnRemove.setOnClickListener { onRemove(item) }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ShapeableImageView = itemView.findViewById(R.id.iv_avatar_recipient)
        val tvName: TextView = itemView.findViewById(R.id.tv_name_recipient)
        val btnRemove: MaterialButton = itemView.findViewById(R.id.btn_remove_recipient)
    }
}
