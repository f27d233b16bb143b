/*
 * Shows a tappable list of Pegawai for picking a recipient. submitList replaces all rows and
 * redraws them. Each bound row reports its item through the onPick callback given at construction.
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
import com.google.android.material.imageview.ShapeableImageView

class RecipientPickerAdapter(
    private val onPick: (Pegawai) -> Unit
) : RecyclerView.Adapter<RecipientPickerAdapter.VH>() {

    /**
     * The adapter owns this list, and submitList copies elements into it, so later changes to the
     * caller's list show up only after the next submit.
     */
    private val items = mutableListOf<Pegawai>()

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newItems: List<Pegawai>) {
        // Clearing before adding makes a submit replace the rows rather than append to them, so an
        // empty list empties the picker. No diff is computed, so every row is redrawn.
        items.clear(); items.addAll(newItems); notifyDataSetChanged()
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ShapeableImageView = itemView.findViewById(R.id.iv_avatar_recipient)
        val tvName: TextView = itemView.findViewById(R.id.tv_name_recipient)
        val btnRemove: View = itemView.findViewById(R.id.btn_remove_recipient)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_recipient, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tvName.text = item.nama
        // Hide remove button in picker
        holder.btnRemove.visibility = View.GONE
        // Gender-based avatar
        val female = Utils.isFemale(item.id_kelamin)
        // The avatar is set on every bind because a recycled holder still shows the image of the
        // row it last displayed.
        holder.ivAvatar.setImageResource(if (female) R.drawable.ic_woman else R.drawable.ic_man)

        // The listener captures this bind's item, so a recycled holder reports the row it
        // currently shows and not an earlier one.
        holder.itemView.setOnClickListener { onPick(item) }
    }

    override fun getItemCount() = items.size
}
