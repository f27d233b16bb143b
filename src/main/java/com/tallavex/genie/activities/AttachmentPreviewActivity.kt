/*
 * Shows one local image file in an image view, with a title from the launching intent. Both the
 * system back action and the on-screen back button close it through the shared back handling in
 * BaseActivity.
 */
package com.tallavex.genie.activities

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.tallavex.genie.R
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import java.io.File

class AttachmentPreviewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachment_preview)

        // Missing extras become empty strings, so the code below never has to handle null.
        val localPath = intent.getStringExtra("local_path").orEmpty()
        val title = intent.getStringExtra("title").orEmpty()

        val ibBack = findViewById<ImageButton>(R.id.ib_back_attachment_preview)
        val ivPreview = findViewById<ShapeableImageView>(R.id.iv_attachment_preview)
        val tvTitle = findViewById<TextView>(R.id.tv_title_attachment_preview)

        // A blank or missing title falls back to "Lampiran".
        tvTitle.text = title.ifBlank { "Lampiran" }

        // Back is taken over so that closing always goes through handleBackPress(0), which
        // finishes the activity and plays the left_in/right_out transition.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress(0)
            }
        })

        ibBack.setOnClickListener { handleBackPress(0) }

        Glide.with(this)
            .load(File(localPath))
            .into(ivPreview)
    }
}
