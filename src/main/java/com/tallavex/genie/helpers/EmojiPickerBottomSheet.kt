package com.tallavex.genie.helpers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.emoji2.emojipicker.EmojiPickerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The no-op default gives the fragment manager its no-argument constructor; the host sets the
 * callback again when the sheet is restored.
 */
class EmojiPickerBottomSheet(
    var onEmojiPicked: (String) -> Unit = {}
) : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val context: Context = requireContext()
        val picker = EmojiPickerView(context)
        picker.setOnEmojiPickedListener { emojiViewItem ->
            // kirim emoji ke pemanggil lalu tutup sheet
            onEmojiPicked(emojiViewItem.emoji)
            dismiss()
        }
        return picker
    }
}
