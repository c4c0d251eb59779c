/*
 * Shows the login instructions step of the merge flow. It fills two texts with the merge app name
 * from AppPrefs, makes part of the closing tips a link to FeedbackActivity, and picks the two step
 * images by the device locale. The Next button opens MergeConnectActivity and finishes this
 * screen. Views, clicks and back presses are logged to Analytics under FunctionType.Merge, and
 * onCreate may post a review dialog to appear three minutes later.
 */
package com.dalnonia.transfer.merge.ui.transfer

import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.common.widget.ReviewDialog
import com.dalnonia.transfer.mine.FeedbackActivity
import java.util.Locale
import unnamed.Analytics
import unnamed.AppPrefs
import unnamed.FunctionType
import unnamed.SpanTextHelper

class MergeNoticeLoginActivity : BaseMenuActivity() {

    /**
     * Set once the delayed review dialog has been posted, so that further calls to
     * scheduleReviewDialog in this instance do not queue a second one. It is not saved in the
     * instance state, so a recreated activity starts with false again.
     */
    private var reviewScheduled = false

    /**
     * Goes through onBackPressed so that this back path also logs Login_Back.
     */
    override fun onBackAction() {
        onBackPressed()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Logged after super returns, so the event is still sent while the activity is finishing.
        Analytics.logFunctionEvent(this, FunctionType.Merge, "Login_Back", "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.step_transfer_text)
        // The layout must be set before setupViews runs, because every view there is found with
        // findViewById.
        setLayoutWithTitle(R.layout.act_merge_notice_login, true, title)
        setupViews()

        Analytics.logFunctionEvent(this, FunctionType.Merge, "Login_View", "")
        scheduleReviewDialog()
    }

    private fun setupViews() {
        // Both texts format the merge app name from AppPrefs into their string resources.
        findViewById<TextView>(R.id.notice_login_content_tv)
            .text = getString(R.string.login_wa_notice_content_text, AppPrefs.getLazyInstance().getMergeApp(this))
        findViewById<TextView>(R.id.tv_login_step3)
            .text = getString(R.string.login_step3_content, AppPrefs.getLazyInstance().getMergeApp(this))
        findViewById<TextView>(R.id.login_notice_next_btn)
            .setOnClickListener { onLoginNextClick(it) }

        // feedback link at the end of the tips text
        val feedback = findViewById<TextView>(R.id.tv_submit_feedback)
        val content = getString(R.string.login_end_tips)
        val link = getString(R.string.login_end_tips_click)
        // Opens FeedbackActivity on top of this screen without finishing it, so back returns here.
        val linkSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                launchActivity(FeedbackActivity::class.java)
            }
        }
        SpanTextHelper.setClickableText(this, content, arrayOf(link), arrayOf(linkSpan), feedback)

        // show different image
        val ivStep1 = findViewById<View>(R.id.iv_login_step1) as ImageView
        val ivStep2 = findViewById<View>(R.id.iv_login_step2) as ImageView

        // The branches use contains and the first match wins. For example, language "zh" enters
        // the first branch before any other code is tested.
        val defaultLanguage = resources.configuration.locale.language

        if (defaultLanguage.contains("zh")) {

            // judge contain TW HK MO
            val language = resources.configuration.locale.country.lowercase(Locale.getDefault())
            // The country code is lowercased before the checks. For example, "TW" becomes "tw" and
            // selects the hk images, while any other country under zh, including an empty one,
            // gets the cn images.
            if (language.contains("hk") || language.contains("tw") || language.contains("mo")) {
                ivStep1.setImageResource(R.mipmap.login_step1_hk)
                ivStep2.setImageResource(R.mipmap.login_step2_hk)
            } else {
                ivStep1.setImageResource(R.mipmap.login_step1_cn)
                ivStep2.setImageResource(R.mipmap.login_step2_cn)
            }

        } else if (defaultLanguage.contains("ar")) {
            ivStep1.setImageResource(R.mipmap.login_step1_ar)
            ivStep2.setImageResource(R.mipmap.login_step2_ar)

        } else if (defaultLanguage.contains("de")) {
            ivStep1.setImageResource(R.mipmap.login_step1_de)
            ivStep2.setImageResource(R.mipmap.login_step2_de)

        } else if (defaultLanguage.contains("en")) {

            ivStep1.setImageResource(R.mipmap.login_step1_en)
            ivStep2.setImageResource(R.mipmap.login_step2_en)

        } else if (defaultLanguage.contains("es")) {

            ivStep1.setImageResource(R.mipmap.login_step1_es)
            ivStep2.setImageResource(R.mipmap.login_step2_es)

        } else if (defaultLanguage.contains("fr")) {
            ivStep1.setImageResource(R.mipmap.login_step1_fr)
            ivStep2.setImageResource(R.mipmap.login_step2_fr)

        } else if (defaultLanguage.contains("hi")) {
            ivStep1.setImageResource(R.mipmap.login_step1_hi)
            ivStep2.setImageResource(R.mipmap.login_step2_hi)

        } else if (defaultLanguage.contains("in")) {
            // Java's Locale reports Indonesian as the legacy code "in", so this branch covers
            // Indonesian.
            ivStep1.setImageResource(R.mipmap.login_step1_in)
            ivStep2.setImageResource(R.mipmap.login_step2_in)

        } else if (defaultLanguage.contains("it")) {
            ivStep1.setImageResource(R.mipmap.login_step1_it)
            ivStep2.setImageResource(R.mipmap.login_step2_it)

        } else if (defaultLanguage.contains("ja")) {
            ivStep1.setImageResource(R.mipmap.login_step1_ja)
            ivStep2.setImageResource(R.mipmap.login_step2_ja)

        } else if (defaultLanguage.contains("ko")) {
            ivStep1.setImageResource(R.mipmap.login_step1_ko)
            ivStep2.setImageResource(R.mipmap.login_step2_ko)

        } else if (defaultLanguage.contains("ms")) {
            ivStep1.setImageResource(R.mipmap.login_step1_ms)
            ivStep2.setImageResource(R.mipmap.login_step2_ms)

        } else if (defaultLanguage.contains("nl")) {
            ivStep1.setImageResource(R.mipmap.login_step1_nl)
            ivStep2.setImageResource(R.mipmap.login_step2_nl)

        } else if (defaultLanguage.contains("pt")) {
            ivStep1.setImageResource(R.mipmap.login_step1_pt)
            ivStep2.setImageResource(R.mipmap.login_step2_pt)

        } else if (defaultLanguage.contains("ru")) {
            ivStep1.setImageResource(R.mipmap.login_step1_ru)
            ivStep2.setImageResource(R.mipmap.login_step2_ru)

        } else if (defaultLanguage.contains("tr")) {
            ivStep1.setImageResource(R.mipmap.login_step1_tr)
            ivStep2.setImageResource(R.mipmap.login_step2_tr)
        } else {

            // Any language not listed above falls back to the English images.
            ivStep1.setImageResource(R.mipmap.login_step1_en)
            ivStep2.setImageResource(R.mipmap.login_step2_en)
        }
    }

    private fun onLoginNextClick(view: View) {
        // This screen finishes right after starting the next step, so back from
        // MergeConnectActivity does not return here.
        launchActivity(MergeConnectActivity::class.java)
        finish()

        Analytics.logFunctionEvent(this, FunctionType.Merge, "Login_Click", "")
    }

    private fun scheduleReviewDialog() {
        // The dialog is posted only if AppPrefs allows a review and this instance has not already
        // scheduled one.
        if (AppPrefs.getLazyInstance().shouldShowReview(this) && !reviewScheduled) {
            // 3 * 60 * 1000L is 180000 ms, so the dialog appears three minutes after onCreate, on
            // the main thread.
            getMainHandler().postDelayed({ showReviewDialog() }, 3 * 60 * 1000L)
            reviewScheduled = true
        }
    }

    private fun showReviewDialog() {
        // The dialog is tagged with the Merge function and the "Login" page.
        ReviewDialog()
            .setCallback(FunctionType.Merge)
            .setPage("Login")
            .show(this)
    }
}
