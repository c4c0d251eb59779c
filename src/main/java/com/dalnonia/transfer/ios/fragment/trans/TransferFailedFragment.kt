/*
 * Shows the failure screen of the iOS transfer flow. Two text views each get a light-blue,
 * tappable phrase inside a longer sentence: one opens FeedbackActivity and the other opens
 * GuideDownloadActivity. The retry and exit buttons pass the tap to the TransferEventListener
 * given through setOnEventListener, then log an analytics event. If no listener has been set, a
 * tap only logs.
 */
package com.dalnonia.transfer.ios.fragment.trans

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.transfer.FeedbackActivity
import com.dalnonia.transfer.GuideDownloadActivity
import com.dalnonia.transfer.R
import unnamed.Analytics
import unnamed.TransferEventListener

class TransferFailedFragment: BaseFragment() {

    /**
     * Stays null until setOnEventListener is called, so the button handlers use safe calls and
     * still log the event without a listener.
     */
    private var eventListener: TransferEventListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
       // Inflating with a null parent means the layout root's own layout_ attributes are not
       // applied against the container.
       return inflater.inflate(R.layout.fmt_transfer_ios_failed, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val feedbackTv = view.findViewById<TextView>(R.id.transfer_failed_feedback_text)
        val text1 = getString(R.string.transfer_ios_failed1)
        val text2 = getString(R.string.transfer_ios_failed2)
        // The link range is found by searching the full sentence for the phrase, so the phrase
        // must appear inside the sentence in every locale. For example, a match at 10 with length
        // 8 spans characters 10 to 17.
        val index = text1.indexOf(text2)
        val spannable = SpannableStringBuilder()
        spannable.append(text1)
        spannable.setSpan(object : ClickableSpan(){
            override fun onClick(widget: View) {
                startActivity(Intent(activity, FeedbackActivity::class.java))
            }

        }, index, index + text2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The colour span covers exactly the same range as the click span.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside both spans.
        spannable.setSpan(ForegroundColorSpan(resources.getColor(R.color.light_blue)), index, index + text2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod, the TextView does not send taps to the ClickableSpan, and
        // the phrase would only be coloured.
        feedbackTv.movementMethod = LinkMovementMethod.getInstance()
        feedbackTv.text = spannable

        val downloadTextView = view.findViewById<TextView>(R.id.transfer_failed_download_text)
        val downloadText = getString(R.string.transfer_ios_failed_download_text)
        val downloadDesk = getString(R.string.transfer_ios_failed_download_desk_text)
        // This uses the same search-and-span pattern as the feedback text, so the download phrase
        // must also be contained in its sentence.
        val downloadStart = downloadText.indexOf(downloadDesk)
        val downloadSb = SpannableStringBuilder()
        downloadSb.append(downloadText)
        downloadSb.setSpan(object: ClickableSpan(){
            override fun onClick(widget: View) {
                startActivity(Intent(activity, GuideDownloadActivity::class.java))
            }
        }, downloadStart, downloadStart + downloadDesk.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        downloadSb.setSpan(ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            downloadStart, downloadStart + downloadDesk.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        downloadTextView.movementMethod = LinkMovementMethod.getInstance()
        downloadTextView.text = downloadSb

        val retryBtn = view.findViewById<Button>(R.id.transfer_failed_retry)
        retryBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The listener runs before the analytics call, so a listener that throws would
                // stop the event from being logged.
                eventListener?.onRetry()
                Analytics.instance.trackEvent(context, "Transfer_to_IOS", "Transfer_retry", "")
            }
        })

        val exitBtn = view.findViewById<Button>(R.id.transfer_failed_out_btn)
        exitBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                eventListener?.onExit()
                Analytics.instance.trackEvent(context, "Transfer_to_IOS", "Transfer_failed_exit", "")
            }
        })
    }

    fun setOnEventListener(onEventListener: TransferEventListener) {
        this.eventListener = onEventListener
    }
}
