package com.dalnonia.transfer.common.widget

import android.content.Intent
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.mine.FeedbackActivity
import unnamed.Analytics
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.Platform

/**
 * The rating prompt shown when a flow fails or stalls: five stars, then four or five open the
 * store page and fewer open the feedback form. setCallback names the flow for analytics; setPage
 * and setValue say on which screen and for which result it was shown.
 */
class ReviewDialog {
    private var platform: Platform? = null
    private var page: String = ""
    private var value: String = ""

    fun setCallback(platform: Platform): ReviewDialog {
        this.platform = platform
        return this
    }

    fun setPage(page: String): ReviewDialog {
        this.page = page
        return this
    }

    fun setValue(value: String): ReviewDialog {
        this.value = value
        return this
    }

    fun show(activity: FragmentActivity) {
        val view = View.inflate(activity, R.layout.dialog_review, null)
        val dialog = BaseDialog.Builder(activity)
            .setView(view)
            .setCancelable(false)
            .build()
        val ratingBar = view.findViewById<RatingBar>(R.id.review_rating_bar)
        view.findViewById<View>(R.id.review_close_iv).setOnClickListener {
            dialog.dismiss()
            Analytics.logSuffixedEvent(activity, platform, page, "Review_Close", value)
        }
        view.findViewById<TextView>(R.id.review_submit_btn).setOnClickListener {
            dialog.dismiss()
            val stars = ratingBar.rating.toInt()
            Analytics.logSuffixedEvent(activity, platform, page, "Review_$stars", value)
            if (stars >= 4) {
                AppLauncher.launchStore(activity)
            } else {
                activity.startActivity(Intent(activity, FeedbackActivity::class.java))
            }
        }
        // Counted as the prompt after a failure, which ends further review prompts.
        AppPrefs.getInstance().incrementFailReview(activity)
        dialog.showDialog()
        Analytics.logSuffixedEvent(activity, platform, page, "Review_show", value)
    }

    fun show2(activity: FragmentActivity) = show(activity)
}
