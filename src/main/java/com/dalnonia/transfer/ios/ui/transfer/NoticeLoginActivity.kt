/*
 * An activity that shows login guidance. It inserts the transfer app name from AppPrefs into two
 * texts, adds a clickable feedback link, and chooses a pair of step images from the device locale.
 * onCreate logs a view event and may post a review dialog to run three minutes later. The
 * reviewScheduled flag stops a second post for the same instance. The next button opens
 * UsbConnectActivity and finishes this screen.
 */
package com.dalnonia.transfer.ios.ui.transfer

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
import unnamed.Platform
import unnamed.SpanTextHelper

class NoticeLoginActivity : BaseMenuActivity() {
    /**
     * The flag is held in memory only, so each new instance of the activity starts with it false.
     */
    var reviewScheduled = false

    override fun onBackAction() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.step_transfer_text)
        setLayoutWithTitle(R.layout.act_notice_login, true, title)
        initViews()
        Analytics.logFunctionEvent(this, Platform.iOS, "Login_View", "")
        scheduleReviewDialog()
    }

    fun initViews() {
        val noticeLoginContentTv = findViewById<TextView>(R.id.notice_login_content_tv)
        // The app name read here fills the format argument of the content text, and the same value
        // is read again for the step-three text.
        val o = AppPrefs.get().getTransferApp(this)
        noticeLoginContentTv.setText(getString(R.string.login_wa_notice_content_text,o))

        findViewById<TextView>(R.id.tv_login_step3).setText(getString(R.string.login_step3_content,
            AppPrefs.get().getTransferApp(this)))

        findViewById<TextView>(R.id.login_notice_next_btn)
            .setOnClickListener(this::onNextClick)
        val noticeLoginTipTv = findViewById<TextView>(R.id.tv_submit_feedback)
        val bitKeyInputTitleText = getString(R.string.login_end_tips)
        val bitKeyInputTitleSpanText = getString(R.string.login_end_tips_click)
        // The span covers only the substring taken from login_end_tips_click inside the full tip
        // text.
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                launchActivity(FeedbackActivity::class.java)
            }
        }

        SpanTextHelper.setClickableText(
            this,
            bitKeyInputTitleText,
            arrayOf(bitKeyInputTitleSpanText),
            arrayOf(clickableSpan),
            noticeLoginTipTv)
        val ivLoginStep1= findViewById<ImageView>(R.id.iv_login_step1)
        val ivLoginStep2= findViewById<ImageView>(R.id.iv_login_step2)
        // Each branch sets both images together. Only the language prefix is checked, except for
        // Chinese, where the country code also decides which images are used.
        var lang = resources.configuration.locale.language
        // Chinese locales with country HK, TW or MO get the hk images. Any other country,
        // including an empty one, gets the cn images.
        if(lang.startsWith("zh")){
            var country = resources.configuration.locale.country
            var s = country.lowercase(Locale.getDefault())
            if (s.startsWith("hk") ||  s.startsWith("tw") ||  s.startsWith("mo")){
                ivLoginStep1.setImageResource(R.mipmap.login_step1_hk)
                ivLoginStep2.setImageResource(R.mipmap.login_step2_hk)
            }else{
                ivLoginStep1.setImageResource(R.mipmap.login_step1_cn)
                ivLoginStep2.setImageResource(R.mipmap.login_step2_cn)
            }
        }else if(lang.startsWith("ar")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_ar)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_ar)
        }else if(lang.startsWith("de")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_de)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_de)
        }else if(lang.startsWith("en")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_en)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_en)
        }else if(lang.startsWith("es")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_es)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_es)
        }else if(lang.startsWith("fr")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_fr)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_fr)
        }else if(lang.startsWith("hi")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_hi)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_hi)
        }else if(lang.startsWith("in")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_in)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_in)
        }else if(lang.startsWith("it")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_it)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_it)
        }else if(lang.startsWith("ja")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_ja)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_ja)
        }else if(lang.startsWith("ko")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_ko)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_ko)
        }else if(lang.startsWith("ms")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_ms)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_ms)
        }else if(lang.startsWith("nl")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_nl)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_nl)
        }else if(lang.startsWith("pt")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_pt)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_pt)
        }else if(lang.startsWith("ru")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_ru)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_ru)
        }else if(lang.startsWith("tr")){
            ivLoginStep1.setImageResource(R.mipmap.login_step1_tr)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_tr)
        }else{
            ivLoginStep1.setImageResource(R.mipmap.login_step1_en)
            ivLoginStep2.setImageResource(R.mipmap.login_step2_en)
        }

    }

    fun scheduleReviewDialog() {
        // A review is posted only when AppPrefs allows it and nothing has been posted yet from
        // this instance.
        if (AppPrefs.get().shouldShowReview(this) && !reviewScheduled) {
            reviewScheduled = true
            // The delay is in milliseconds: 180 * 1000 = 180000 ms, which is three minutes.
            getMainHandler().postDelayed({ showReviewDialog(this) }, 180 * 1000)
        }
    }

    private fun onNextClick(v: View) {
        launchActivity(UsbConnectActivity::class.java)
        // Finishing removes this screen from the back stack, so pressing back on the USB screen
        // does not return here.
        finish()
        Analytics.logFunctionEvent(this, Platform.iOS, "Login_Click", "")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Analytics.logFunctionEvent(this, Platform.iOS, "Login_Back", "")
    }

    /**
     * The dialog is tagged with the iOS platform and the "Login" page name before it is shown over
     * this activity.
     */
    private fun showReviewDialog(context: NoticeLoginActivity) {
        ReviewDialog()
            .setCallback(Platform.iOS)
            .setPage("Login")
            .show(context)
    }
}
