/*
 * Shows the transfer failure screen with retry and exit buttons and two lines of text, each
 * carrying a tappable blue phrase. Depending on the stored wifi state, retry either hands control
 * back to the host activity through the TransferCallback given to setOnTransferCallback, or
 * restarts the Wi-Fi scan screen. Exit returns to MainActivity. The callback must be set before
 * the user taps retry; otherwise retry with wifi state 0 does nothing beyond logging.
 */
package com.dalnonia.transfer.android.send

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalnonia.transfer.R
import com.dalnonia.transfer.android.scan.WifiScanActivity
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.mine.FeedbackActivity
import com.dalnonia.transfer.mine.GuideDownloadActivity
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.Platform
import unnamed.ScreenBrightness
import unnamed.TransferCallback

class FailFragment : Fragment() {

    private var transferCallback: TransferCallback? = null

    private fun onRetryClick(view: View) {
        activity?.let {
            val wifiState = AppPrefs.getLazyInstance().getWifiState(context)
            // A wifi state of 0 retries through the host's callback; any other value reopens
            // WifiScanActivity in place of the one below (one scan screen listens and dials) and
            // finishes the host.
            if (wifiState == 0) {
                transferCallback?.onRetry()
            } else {
                startActivity(Intent(it, WifiScanActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                it.finish()
            }
        }
        // The retry event is logged on both paths, after any navigation has been started.
        Analytics.logFunctionEvent(requireActivity(), Platform.Android, "Transfer_Retry", "")
    }

    /**
     * Opens MainActivity and finishes the host, leaving the transfer flow entirely.
     */
    private fun onDropoutClick(view: View) {
        startActivity(Intent(activity, MainActivity::class.java))
        activity?.finish()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_fail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenBrightness.resetBrightness(activity)

        val failed1 = getString(R.string.transfer_ios_failed1)
        val failed2 = getString(R.string.transfer_ios_failed2)
        // The phrase failed2 must occur inside failed1, because indexOf returns -1 otherwise and
        // setSpan rejects a negative start. For example, if failed1 were 30 characters with an
        // 8-character failed2 starting at index 18, both spans would cover 18 until 26.
        val index = failed1.indexOf(failed2)
        val tipsView = view.findViewById<TextView>(R.id.tv_transfer_fail_tips).apply {
            // LinkMovementMethod routes touches to the ClickableSpan, and the transparent
            // highlight hides the tap highlight.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = resources.getColor(R.color.transparent)
        }
        tipsView.text = SpannableStringBuilder().apply {
            append(failed1)
            // The click span and the colour span share one range, so exactly the blue phrase opens
            // FeedbackActivity.
            setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        startActivity(Intent(activity, FeedbackActivity::class.java))
                    }
                },
                index,
                index + failed2.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                ForegroundColorSpan(tipsView.resources.getColor(R.color.light_blue)),
                index,
                index + failed2.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        view.findViewById<Button>(R.id.btn_transfer_fail_retry).setOnClickListener(::onRetryClick)
        view.findViewById<Button>(R.id.btn_transfer_fail_dropout)
            .setOnClickListener(::onDropoutClick)

        val fail = getString(R.string.transfer_fail_download)
        val download = getString(R.string.download_tips)
        // Follows the same pattern as the tips text: download_tips must appear inside
        // transfer_fail_download, and that phrase opens GuideDownloadActivity.
        val downloadIndex = fail.indexOf(download)
        val downloadView = view.findViewById<TextView>(R.id.tv_transfer_fail_download).apply {
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = resources.getColor(R.color.transparent)
        }
        downloadView.text = SpannableStringBuilder().apply {
            append(fail)
            setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        startActivity(Intent(activity, GuideDownloadActivity::class.java))
                    }
                },
                downloadIndex,
                downloadIndex + download.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                ForegroundColorSpan(downloadView.resources.getColor(R.color.light_blue)),
                downloadIndex,
                downloadIndex + download.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Holds a single callback, so a later call replaces the earlier one.
     */
    fun setOnTransferCallback(callback: TransferCallback) {
        this.transferCallback = callback
    }

}
