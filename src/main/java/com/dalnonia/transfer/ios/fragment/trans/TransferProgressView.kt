package com.dalnonia.transfer.ios.fragment.trans

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dalnonia.transfer.R

/**
 * The restore's progress panel: a bar and its percentage (0 to 100).
 */
class TransferProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val progressBar: ProgressBar
    private val progressText: TextView

    init {
        View.inflate(context, R.layout.view_transfer_ios_progress, this)
        progressBar = findViewById(R.id.transfer_ios_pb)
        progressText = findViewById(R.id.transfer_ios_progress_tv)
    }

    fun setProgress(progress: Int) {
        progressBar.progress = progress
        progressText.text = context.getString(R.string.transfer_progress_percent, progress)
    }
}
