/*
 * Renders the recipients of an action as small dark-green chips, each showing the name of its
 * kepada entry. DiffUtil treats entries with the same id as the same row and rebinds a row when
 * equals reports a change. Every bind reapplies the background, the text colour and the size, so
 * recycled views never keep other styling.
 */
package com.tallavex.genie.adapters

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.R
import com.tallavex.genie.models.OfficeTrnAksiKepada

class GeneralDetailPenerimaAdapter :
    ListAdapter<OfficeTrnAksiKepada, GeneralDetailPenerimaAdapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<OfficeTrnAksiKepada>() {
            // Identity is the recipient entry id; synthetic author chips carry negative ids, so
            // they are told apart from stored entries.
            override fun areItemsTheSame(
                oldItem: OfficeTrnAksiKepada,
                newItem: OfficeTrnAksiKepada
            ): Boolean = oldItem.id == newItem.id

            override fun areContentsTheSame(
                oldItem: OfficeTrnAksiKepada,
                newItem: OfficeTrnAksiKepada
            ): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_inbox_detail_penerima, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tv: TextView = itemView.findViewById(R.id.tv_penerima_item)

        fun bind(item: OfficeTrnAksiKepada) {
            val nama = item.kepada.nama

            tv.text = nama
            tv.setBackgroundResource(R.drawable.bg_chip_penerima_dark_green)
            tv.setTextColor(itemView.context.getColor(R.color.colorWhitePure))
            // getDimension already returns pixels, so the text size is set in PX to avoid scaling
            // it a second time.
            val sizePx = itemView.resources.getDimension(R.dimen.font_size_nano)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        }
    }
}
