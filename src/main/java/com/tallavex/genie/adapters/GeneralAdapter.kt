/*
 * Renders inbox threads. For each item it picks the other person, the latest text and time, and an
 * unread badge. When the thread's tipe is REAKSI, in any letter case, the reaction's creator, text
 * and time are used; otherwise the action's are.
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
import com.tallavex.genie.models.GeneralThreadItem
import com.google.android.material.imageview.ShapeableImageView

/**
 * One row per thread. kodePegawai is the user's own kode: the row shows the other party.
 */
class GeneralAdapter(
    private val kodePegawai: String,
    private val onItemClick: (GeneralThreadItem) -> Unit
) : RecyclerView.Adapter<GeneralAdapter.VH>() {

    private val items = mutableListOf<GeneralThreadItem>()

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(newItems: List<GeneralThreadItem>) {
        items.clear(); items.addAll(newItems); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_inbox, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val reaksi = if (item.tipe.equals("REAKSI", true)) item.reaksi else null
        val pembuat = reaksi?.pembuat ?: item.aksi.pembuat

        // Lawan bicara: counterpart bila cocok, kalau tidak orang pertama yang bukan user sendiri
        val orang = listOf(pembuat, item.aksi.pembuat) + item.aksi.kepada.orEmpty().map { it.kepada }
        // Candidates are, in order, the shown creator, the action's creator, then each recipient.
        // With the user P001 and counterpart P002, the first candidate with kode P002 wins. If
        // none has it, the first that is not P001 wins, and if all are P001 the shown creator is
        // used.
        val lawan = orang.firstOrNull { it.kode == item.counterpart && it.kode != kodePegawai }
            ?: orang.firstOrNull { it.kode != kodePegawai } ?: pembuat

        holder.tvName.text = lawan.nama
        holder.tvJobDesk.text = lawan.jabatan?.nama ?: "-"
        holder.sivEmployee.setImageResource(
            if (Utils.isFemale(lawan.id_kelamin)) R.drawable.ic_woman else R.drawable.ic_man
        )

        // A reaction with no uraian shows empty text rather than falling back to the action's
        // text.
        holder.tvDescription.text = if (reaksi != null) reaksi.uraian.orEmpty() else item.aksi.uraian
        holder.tvDateTime.text = Utils.formatDateTime(reaksi?.waktu_buat ?: item.aksi.waktu_buat)

        holder.tvUnread.text = item.unread_count.toString()
        // The badge is hidden unless the count is above zero.
        holder.tvUnread.visibility = if (item.unread_count > 0) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sivEmployee: ShapeableImageView = itemView.findViewById(R.id.siv_employee_item_inbox)
        val tvName: TextView = itemView.findViewById(R.id.tv_employeename_item_inbox)
        val tvJobDesk: TextView = itemView.findViewById(R.id.tv_jobdesk_item_inbox)
        val tvDescription: TextView = itemView.findViewById(R.id.tv_description_item_inbox)
        val tvDateTime: TextView = itemView.findViewById(R.id.tv_datetime_item_inbox)
        val tvUnread: TextView = itemView.findViewById(R.id.tv_unread_item_inbox)
    }
}
