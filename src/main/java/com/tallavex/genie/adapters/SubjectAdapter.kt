/*
 * Renders strings as chips whose green and gray colors alternate by row. The rows live in the list
 * passed to the constructor, which submitList clears and refills in place, so a caller's ArrayList
 * given here changes along with the adapter.
 */
package com.tallavex.genie.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.tallavex.genie.R

class SubjectAdapter(private val items: ArrayList<String> = arrayListOf()) : RecyclerView.Adapter<SubjectAdapter.VH>() {
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tv: TextView = itemView.findViewById(R.id.tv_penerima_item)

        @SuppressLint("SetTextI18n")
        fun bind(item: String, position: Int) {
            tv.text = item
            // Alternate background: even -> green, odd -> gray
            val isGreen = position % 2 == 0
            tv.setBackgroundResource(if (isGreen) R.drawable.bg_chip_penerima else R.drawable.bg_chip_penerima_gray)
            // Text color: green bg -> black, gray bg -> white
            tv.setTextColor(ContextCompat.getColor(itemView.context, if (isGreen) R.color.colorBlack else R.color.colorWhitePure))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_inbox_detail_penerima, parent, false)
        return VH(v)
    }
    override fun onBindViewHolder(holder: VH, position: Int) {
        val o = items[position]
        holder.bind(o, position)
    }

    override fun getItemCount() = items.size
    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newItems: List<String>) {
        // Clearing and then adding replaces the content. The full notify rebinds every chip, which
        // keeps the alternating colors in step with the new positions.
        items.clear(); items.addAll(newItems); notifyDataSetChanged()
    }
}
