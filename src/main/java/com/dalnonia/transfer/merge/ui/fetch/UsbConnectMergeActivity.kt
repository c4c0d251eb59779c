/*
 * Guides the user through connecting a device over USB for the merge flow and moves on once the
 * device is ready. BaseConnectActivity drives it through callbacks. A connect request shows
 * UsbGuideWindow in a container as a back-stack entry, while detach, success, device change and
 * failure pop it again. Device ready opens MergeCopyActivity and finishes this screen, and a
 * failure also swaps the guide scroll view for the failure one. Most callbacks and guide taps log
 * Analytics events under Platform.Merge.
 */
package com.dalnonia.transfer.merge.ui.fetch

import android.content.Intent
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.connect.BaseConnectActivity
import com.dalnonia.transfer.ios.fragment.UsbGuideWindow
import com.dalnonia.transfer.mine.FeedbackActivity
import com.dalnonia.transfer.mine.GuideDownloadActivity
import unnamed.Analytics
import unnamed.AppInfoProvider
import unnamed.AppLauncher
import unnamed.CacheCleaner
import unnamed.Platform
import unnamed.SpanTextHelper

class UsbConnectMergeActivity : BaseConnectActivity(), View.OnClickListener {

    /**
     * Created on the first connect request and reused after that; its isAdded state decides
     * whether it is shown or hidden.
     */
    private var guideWindow: UsbGuideWindow? = null

    /**
     * Both views are looked up in initGuideViews; the null-safe calls cover any use before that.
     */
    private var guideScroll: ScrollView? = null
    private var failedScroll: ScrollView? = null

    override fun onBackAction() {
        onBackPressed()
        Analytics.logFunctionEvent(this, Platform.Merge, "OTG_BackDialogue", "")
    }

    override fun onUsbAttached() {
        Analytics.logFunctionEvent(this, Platform.Merge, "OTG_Connect", "")
    }

    override fun onUsbDetached(name: String) {
        hideGuideWindow()
    }

    /**
     * The isAdded check keeps repeated requests from adding the fragment twice. addToBackStack
     * lets hideGuideWindow remove it through onBackPressed, and commitAllowingStateLoss avoids an
     * exception if the state has already been saved.
     */
    override fun onConnectRequested() {
        if (guideWindow == null) guideWindow = UsbGuideWindow()
        if (guideWindow?.isAdded != true) {
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.dialog_in, R.anim.dialog_out)
                .replace(R.id.merge_guide_containr_ios, guideWindow!!)
                .addToBackStack(null)
                .commitAllowingStateLoss()

            setTitleText(getString(R.string.usb_connect_guide_title))
        }
    }

    override fun onConnectSuccess(uuid: String, isCharging: Boolean) {
        hideGuideWindow()
        Analytics.logFunctionEvent(this, Platform.Merge, "OTG_Success", "")
    }

    override fun onDeviceReady() {
        launchActivity(MergeCopyActivity::class.java)
        finish()
    }

    override fun onDeviceChanged(uuid1: String, uuid2: String, connected: Boolean) {
        hideGuideWindow()
        // Logs the same OTG_Success event as onConnectSuccess.
        Analytics.logFunctionEvent(this, Platform.Merge, "OTG_Success", "")
    }

    override fun onConnectFailed(errorCode: Int) {
        hideGuideWindow()
        showConnectFailed()
        Analytics.logFunctionEvent(this, Platform.Merge, "OTG_Failure", errorCode.toString())
    }

    /**
     * Only logs, with a fixed code in place of an error code, and leaves the screen unchanged.
     */
    override fun onConnectRefused() {
        Analytics.logFunctionEvent(this, Platform.Merge, "OTG_Failure", "-101")
    }

    /**
     * Pops only while the fragment is added, because onBackPressed with nothing on the back stack
     * would leave this activity. It also restores the normal title that the connect request
     * replaced.
     */
    private fun hideGuideWindow() {
        if (guideWindow != null && guideWindow!!.isAdded) {
            setTitleText(getString(R.string.usb_connect_title))
            onBackPressed()
        }
    }

    /**
     * No shown path switches back to the guide view once the failure view is showing.
     */
    private fun showConnectFailed() {
        guideScroll?.visibility = View.GONE
        failedScroll?.visibility = View.VISIBLE
        showToastResource(R.string.usb_connect_failed)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.usb_connect_title)
        setLayoutWithTitle(R.layout.act_usb_connect_merge, true, title)
        // Must follow setLayoutWithTitle, since its findViewById calls need the layout in place.
        initGuideViews()

        val platform = Platform.Merge
        showOppoOtgGuide(platform)

        CacheCleaner.instance.clearCache()
        Analytics.logFunctionEvent(this, platform, "OTG_View", "")
    }

    private fun initGuideViews() {
        findViewById<TextView>(R.id.merge_usb_connect_ios_download_tv).setOnClickListener(this)
        val tv2: TextView = findViewById(R.id.merge_usb_connect_ios_download_tv2)
        // The feedback phrase inside failed_connect_feed gets a clickable span that opens
        // FeedbackActivity.
        SpanTextHelper.applyClickableSpans(this, getString(R.string.failed_connect_feed),
            arrayOf(getString(R.string.failed_connect_feed_back)),
            arrayOf<ClickableSpan>(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(
                        this@UsbConnectMergeActivity,
                        FeedbackActivity::class.java))
                }
            }), tv2)

        findViewById<LinearLayout>(R.id.merge_otg_guide_ios_ll).setOnClickListener(this)
        findViewById<ImageView>(R.id.merge_otg_guide_ios_fl).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.merge_otg_guide_ios_ll2).setOnClickListener(this)
        findViewById<ImageView>(R.id.merge_otg_guide_ios_fl2).setOnClickListener(this)

        guideScroll = findViewById(R.id.merge_usb_connect_ios_guide_sv)
        failedScroll = findViewById(R.id.merge_usb_connect_ios_failed_sv)

        val ivGif: ImageView = findViewById(R.id.merge_connect_failed_ios_iv)
        // Glide plays the reconnect animation in the failure view.
        Glide.with(this).load(R.mipmap.reconnect_gif).into(ivGif)

        val tvStep1: TextView = findViewById(R.id.merge_otg_connect_ios_step1_tv)
        SpanTextHelper.applyClickableSpans(this,
            getString(R.string.otg_connect_step1_text), arrayOf(getString(R.string.otg_connect_step1_download_text)),
            arrayOf<ClickableSpan>(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(this@UsbConnectMergeActivity, GuideDownloadActivity::class.java))
                }
            }), tvStep1)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.merge_usb_connect_ios_download_tv -> {
                val intent = Intent(this@UsbConnectMergeActivity, GuideDownloadActivity::class.java)
                startActivity(intent)
            }
            // All four guide views open the same guide URL under the connect title; only the
            // logged event differs.
            R.id.merge_otg_guide_ios_ll,
            R.id.merge_otg_guide_ios_fl,
            R.id.merge_otg_guide_ios_ll2,
            R.id.merge_otg_guide_ios_fl2 -> {
                AppLauncher.openWebPage(
                    this,
                    AppInfoProvider.getGuideUrl(this),
                    getString(R.string.usb_connect_title)
                )

                // The layout rows log OTG_Tutorials1 and the image views log OTG_Tutorials2.
                if (v?.id == R.id.merge_otg_guide_ios_ll || v?.id == R.id.merge_otg_guide_ios_ll2) {
                    Analytics.logFunctionEvent(this, Platform.Merge, "OTG_Tutorials1", "")
                } else {
                    Analytics.logFunctionEvent(this, Platform.Merge, "OTG_Tutorials2", "")
                }
            }
        }
    }
}
