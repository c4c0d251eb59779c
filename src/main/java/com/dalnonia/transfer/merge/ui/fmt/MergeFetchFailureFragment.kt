/*
 * Shows the failure screen for the merge fetch step by inflating a fixed layout. Part of two text
 * lines becomes links, one opening the feedback screen and one opening the download guide. The
 * retry and exit buttons are forwarded to a listener set from outside. The listener field is read
 * only at click time, so setOnEventListener works whether it is called before or after the view
 * exists, but the buttons do nothing until it has been called.
 */
package com.dalnonia.transfer.merge.ui.fmt

import android.content.Intent
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.transfer.R
import com.dalnonia.transfer.iosandroid.model.OnRestoreEventListener
import com.dalnonia.transfer.mine.FeedbackActivity
import com.dalnonia.transfer.mine.GuideDownloadActivity
import unnamed.SpanTextHelper

class MergeFetchFailureFragment : BaseFragment() {

    /**
     * Null until setOnEventListener is called; while null, the safe calls in onRetryClick and
     * onExitClick make both buttons no-ops.
     */
    private var restoreEventListener: OnRestoreEventListener? = null

    private fun onRetryClick(view: View) {
        restoreEventListener?.onRetry()
    }

    private fun onExitClick(view: View) {
        restoreEventListener?.onExit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fmt_merge_fetch_failure, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvFeedback = view.findViewById<TextView>(R.id.merge_tv_transfer_fail_feedback)
        val feedbackText = getString(R.string.transfer_ios_failed1)
        val feedbackClickText = getString(R.string.transfer_ios_failed2)
        // The span opens FeedbackActivity with the fragment's host activity as the Intent context,
        // so the link only works while the fragment is attached.
        SpanTextHelper.applySpans(requireContext(), feedbackText, arrayOf(feedbackClickText), arrayOf(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(activity, FeedbackActivity::class.java))
            }
        }), tvFeedback)

        val tvDownload = view.findViewById<TextView>(R.id.merge_tv_transfer_download_guide)
        val downloadText = getString(R.string.transfer_ios_failed_download_text)
        val downloadClickText = getString(R.string.transfer_ios_failed_download_desk_text)
        // Same pattern as the feedback link, but this span opens GuideDownloadActivity.
        SpanTextHelper.applySpans(requireContext(), downloadText, arrayOf(downloadClickText), arrayOf(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(activity, GuideDownloadActivity::class.java))
            }
        }), tvDownload)

        // Clicks go through the private handlers, which read restoreEventListener at click time,
        // so a listener set after this line is still used.
        view.findViewById<Button>(R.id.merge_btn_transfer_retry).setOnClickListener { onRetryClick(it) }
        view.findViewById<Button>(R.id.merge_btn_transfer_exit).setOnClickListener { onExitClick(it) }
    }

    fun setOnEventListener(onEventListener: OnRestoreEventListener) {
        this.restoreEventListener = onEventListener
    }
}
