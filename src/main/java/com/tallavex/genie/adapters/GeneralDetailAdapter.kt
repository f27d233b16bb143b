/*
 * Displays a thread timeline in which each row is either an action or a reaction to an action,
 * using a ListAdapter fed through submitRawTimeline. That method drops repeated rows before
 * DiffUtil compares items by the same kind of key, either "R_" plus the reaction id or "A_" plus
 * the action id. Each UnifiedVH holds two nested lists, a three-column grid of recipient chips and
 * a horizontal strip of subject labels, and both are refilled on every bind. kodePegawai decides
 * the row highlight, and the two click callbacks receive whichever item the holder bound last.
 */
package com.tallavex.genie.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.R
import com.tallavex.genie.helpers.Utils
import com.tallavex.genie.models.GeneralThreadItem
import com.tallavex.genie.models.OfficeTrnAksiKepada

/**
 * kodePegawai is compared with each recipient's kode_kepada; onItemClick fires on a tap anywhere
 * on the row, and onDetailClick fires on the detail button.
 */
class GeneralDetailAdapter(
    private val kodePegawai: String,
    private val onItemClick: (GeneralThreadItem) -> Unit,
    private val onDetailClick: (GeneralThreadItem) -> Unit
) : ListAdapter<GeneralThreadItem, GeneralDetailAdapter.UnifiedVH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<GeneralThreadItem>() {
            override fun areItemsTheSame(
                oldItem: GeneralThreadItem,
                newItem: GeneralThreadItem
            ): Boolean {
                // The prefix keeps an action and a reaction with the same numeric id apart: action
                // 7 gives "A_7" and reaction 7 gives "R_7". A reaction item whose reaksi is null
                // gets the key "R_-1".
                val ko =
                    if (oldItem.tipe.equals("REAKSI", true)) "R_${oldItem.reaksi?.id ?: -1}" else "A_${oldItem.aksi.id}"
                val kn =
                    if (newItem.tipe.equals("REAKSI", true)) "R_${newItem.reaksi?.id ?: -1}" else "A_${newItem.aksi.id}"
                return ko == kn
            }

            // This relies on equals, so a row is rebound only when some field of the item differs.
            override fun areContentsTheSame(
                oldItem: GeneralThreadItem,
                newItem: GeneralThreadItem
            ) = oldItem == newItem
        }
    }

    /**
     * Keeps the first item for each key and preserves the original order, and a null list becomes
     * empty. For example, keys [A_5, R_9, A_5] become [A_5, R_9]. Here a null reaction id produces
     * the key "R_null".
     */
    fun submitRawTimeline(raw: List<GeneralThreadItem>?) {
        val seen = HashSet<String>()

        val deduped = (raw ?: emptyList())
            .filter { item ->
                val key = if (item.tipe.equals("REAKSI", true))
                    "R_${item.reaksi?.id.toString()}"
                else "A_${item.aksi.id}"
                // HashSet.add returns false for a key that is already present, and that false
                // value is what removes the duplicate.
                seen.add(key)
            }
        submitList(deduped)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnifiedVH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_inbox_detail, parent, false)
        return UnifiedVH(v, kodePegawai, onItemClick, onDetailClick)
    }

    override fun onBindViewHolder(holder: UnifiedVH, position: Int) {
        holder.bind(getItem(position))
    }

    class UnifiedVH(
        itemView: View,
        private val kodePegawai: String,
        private val onItemClick: (GeneralThreadItem) -> Unit,
        private val onDetailClick: (GeneralThreadItem) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title_item_inbox_detail)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_time_item_inbox_detail)
        private val tvMessage: TextView = itemView.findViewById(R.id.tv_message_item_inbox_detail)
        private val rvPenerima: RecyclerView =
            itemView.findViewById(R.id.rv_penerima_item_inbox_detail)
        private val rvSubject: RecyclerView =
            itemView.findViewById(R.id.rv_subject_item_inbox_detail)
        private val llContainer: View = itemView.findViewById(R.id.ll_container_item_inbox_detail)
        private val ibDetail: View = itemView.findViewById(R.id.ib_detail_item_inbox_detail)

        private val penerimaAdapter = GeneralDetailPenerimaAdapter()
        private val subjectAdapter = SubjectAdapter()

        private var currentItem: GeneralThreadItem? = null

        /**
         * With three columns, a single chip spans all 3 and fills the width; with two or more
         * chips each takes 1 column, so chips wrap three per line.
         */
        private val glm = GridLayoutManager(itemView.context, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (penerimaAdapter.itemCount == 1) 3 else 1
                }
            }
        }

        init {
            rvPenerima.layoutManager = glm
            rvPenerima.adapter = penerimaAdapter
            rvPenerima.isNestedScrollingEnabled = false

            rvSubject.layoutManager = LinearLayoutManager(
                itemView.context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            rvSubject.adapter = subjectAdapter
            rvSubject.setHasFixedSize(true)
            rvSubject.isNestedScrollingEnabled = false

            // These listeners are attached once per holder and read currentItem at click time, so
            // a recycled holder reports the item from its latest bind.
            ibDetail.setOnClickListener { currentItem?.let(onDetailClick) }
            itemView.setOnClickListener { currentItem?.let(onItemClick) }
        }

        fun bind(item: GeneralThreadItem) {
            // This must be assigned first so that clicks always target the item now shown.
            currentItem = item
            val isReaksi = item.tipe.equals("REAKSI", true)
            val aksi = item.aksi

            // The row turns light green when any recipient entry matches this employee code with
            // is_aktif equal to 0; a null recipient list counts as no match.
            val showGreen = aksi.kepada?.any { it.kode_kepada == kodePegawai && it.is_aktif == 0 }
                ?: false
            llContainer.setBackgroundResource(
                if (showGreen) R.color.colorGreenVeryLight else R.color.colorWhitePure
            )

            tvTitle.text = aksi.uraian

            if (!isReaksi) {
                tvTime.text = Utils.formatDateTime(aksi.waktu_buat)

                // A null recipient list is replaced with an empty list so that chips left over
                // from a previous bind are cleared.
                penerimaAdapter.submitList(aksi.kepada ?: emptyList())
                val subject: ArrayList<String> = arrayListOf(
                    aksi.tipe_komunikasi?.tipe_komunikasi.toString(),
                    aksi.tentang.tentang
                )
                subjectAdapter.submitList(subject)

                // The message is hidden and emptied because a recycled holder may still show
                // reaction text from an earlier bind.
                tvMessage.visibility = View.GONE
                tvMessage.text = ""
                ibDetail.visibility = View.VISIBLE
            } else {
                val r = item.reaksi

                tvTitle.text = item.aksi.uraian
                // The reaction's own time is preferred, and the action's time is used only when
                // there is no reaction.
                val waktuInduk = r?.waktu_buat ?: item.aksi.waktu_buat
                tvTime.text = Utils.formatDateTime(waktuInduk)

                val p = item.reaksi?.pembuat

                // The reaction author is shown as a single recipient chip
                val chip = if (p != null) {
                    listOf(
                        OfficeTrnAksiKepada(
                            id = -(item.reaksi?.id ?: 1),
                            aksi_id = item.aksi.id,
                            kode_kepada = p.kode,
                            kepada = p,
                            is_aktif = 1,
                            waktu_buat = waktuInduk,
                            waktu_ubah = waktuInduk
                        )
                    )
                } else emptyList()
                penerimaAdapter.submitList(chip)

                val subject: ArrayList<String> = arrayListOf("REAKSI")
                subjectAdapter.submitList(subject)

                tvMessage.visibility = View.VISIBLE
                // A null or blank reaction text shows the placeholder "(Reaksi)" so the message
                // line is never empty.
                val reaksiUraian = item.reaksi?.uraian?.takeIf { it.isNotBlank() } ?: "(Reaksi)"
                tvMessage.text = reaksiUraian

                ibDetail.visibility = View.VISIBLE
            }
        }
    }
}
