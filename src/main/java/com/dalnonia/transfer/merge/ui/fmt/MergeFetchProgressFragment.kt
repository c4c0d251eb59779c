/*
 * Shows a progress screen with an animated GIF, a progress bar and a percentage label, which the
 * owner updates through setProgress. Tapping the transfer area resets screen brightness and
 * restarts a five-second timer on the handler from getHandler(). When the timer fires,
 * keep-screen-on is enabled. Because the pending callback is removed before each post, repeated
 * taps only push the timer back instead of stacking runs.
 */
package com.dalnonia.transfer.merge.ui.fmt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.transfer.R
import unnamed.ScreenBrightness

class MergeFetchProgressFragment : BaseFragment() {

    /**
     * Both views stay null until onViewCreated runs, so setProgress calls made before that are
     * silently ignored.
     */
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null

    private fun onTransferClick(view: View) {
        activity?.apply {
            ScreenBrightness.resetBrightness(this)
            getHandler().removeCallbacks(hideRunnale)
            // The delay is in milliseconds, so 1000 * 5 fires five seconds after the most recent
            // tap.
            getHandler().postDelayed(hideRunnale, 1000 * 5)
        }
    }

    /**
     * Stored once as a field so removeCallbacks can match the same instance; a new lambda per tap
     * would not cancel the earlier post.
     */
    private val hideRunnale = Runnable { runDelayedAction() }

    private fun runDelayedAction() {
        activity?.apply {
            ScreenBrightness.enableKeepScreenOn(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fmt_merge_fetch_ios, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Glide.with(this).load(R.mipmap.gif_transfer).into(view.findViewById<ImageView>(R.id.merge_iv_transfer))
        progressBar = view.findViewById(R.id.merge_pb_transfer)
        progressText = view.findViewById(R.id.merge_tv_transfer_progress)

        view.findViewById<LinearLayout>(R.id.merge_ll_transfer).setOnClickListener { onTransferClick(it) }
    }

    fun setProgress(progress: Int) {
        progressBar?.progress = progress
        // The raw int is shown unchanged, e.g. 42 becomes "42%"; nothing here clamps the value to
        // the bar's range.
        progressText?.text = "${progress}%"
    }

}
