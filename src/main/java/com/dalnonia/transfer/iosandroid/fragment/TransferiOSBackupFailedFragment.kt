/*
 * Shows the screen for a failed iOS backup restore. Two text lines each get a tappable light-blue
 * phrase that opens an activity, and two buttons forward taps to an OnRestoreEventListener. The
 * host must set the listener, through restoreListener or setOnEventListener, before Retry and Exit
 * do anything; until then those taps are ignored. Both link lines are built the same way, by
 * finding a phrase inside a longer string resource and spanning only that phrase.
 */
package com.dalnonia.transfer.iosandroid.fragment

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
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.transfer.R
import com.dalnonia.transfer.iosandroid.model.OnRestoreEventListener
import com.dalnonia.transfer.mine.FeedbackActivity
import com.dalnonia.transfer.mine.GuideDownloadActivity

class TransferiOSBackupFailedFragment : BaseFragment() {

    /**
     * Receives onRetry and onExit. It is null by default, and while it stays null both buttons do
     * nothing.
     */
    var restoreListener: OnRestoreEventListener? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fmt_transfer_ios_backup_failed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val feedbackView = view.findViewById<TextView>(R.id.tv_transfer_fail_feedback)

        val headerText = getString(R.string.transfer_ios_failed1)
        val feedbackText = getString(R.string.transfer_ios_failed2)

        // The feedback resource is expected to appear verbatim inside the header resource. For
        // example, a phrase found at offset 20 with length 8 gets its spans over characters 20 up
        // to 28.
        val feedbackSpanStart = headerText.indexOf(feedbackText)
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        feedbackView.movementMethod = LinkMovementMethod.getInstance()
        val feedbackSpanString = SpannableStringBuilder()
        feedbackSpanString.append(headerText)
        val feedbackCs = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(activity, FeedbackActivity::class.java))
            }
        }
        feedbackSpanString.setSpan(
            feedbackCs,
            feedbackSpanStart,
            feedbackSpanStart + feedbackText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // A second span over the same range colours the phrase. EXCLUSIVE_EXCLUSIVE keeps both
        // spans from growing if text is inserted at their edges.
        feedbackSpanString.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            feedbackSpanStart,
            feedbackSpanStart + feedbackText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        feedbackView.text = feedbackSpanString

        val guideTextView = view.findViewById<TextView>(R.id.tv_transfer_download_guide)

        val guideText = getString(R.string.transfer_ios_failed_download_text)
        val guideDeskText = getString(R.string.transfer_ios_failed_download_desk_text)

        // This follows the same scheme as the feedback line: the desk text must sit inside the
        // download text, and the span covers exactly its characters.
        val guideSpanStart = guideText.indexOf(guideDeskText)
        guideTextView.movementMethod = LinkMovementMethod.getInstance()
        val guideSpanString = SpannableStringBuilder()
        guideSpanString.append(guideText)
        val guideCs = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(activity, GuideDownloadActivity::class.java))
            }
        }
        guideSpanString.setSpan(
            guideCs,
            guideSpanStart,
            guideSpanStart + guideDeskText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        guideSpanString.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            guideSpanStart,
            guideSpanStart + guideDeskText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        guideTextView.text = guideSpanString


        // Retry and Exit only forward to the listener, so the host decides what each one does.
        view.findViewById<Button>(R.id.btn_transfer_retry).setOnClickListener {
            restoreListener?.onRetry()
        }

        view.findViewById<Button>(R.id.btn_transfer_exit).setOnClickListener {
            restoreListener?.onExit()
        }
    }

    /**
     * This has the same effect as assigning restoreListener directly.
     */
    fun setOnEventListener(onEventListener: OnRestoreEventListener) {
        this.restoreListener = onEventListener
    }

}
