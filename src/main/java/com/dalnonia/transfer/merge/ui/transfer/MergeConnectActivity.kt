/*
 * Runs the USB connection step of the merge flow. On create it initialises UsbConnectManager with
 * the stored merge app value and builds the guide and failure views. It then shows an OTG guide if
 * no device is connected yet and clears the cache. Callbacks from BaseConnectActivity drive the
 * screen: a connect request slides in the UsbGuideWindow fragment, and detach, device change,
 * failure and success all pop it again. A failure also swaps the guide scroll view for the failure
 * one. A ready device has its stored uuid renamed, and on success the flow moves to
 * MergeTransferIosActivity. Both the back key and onBackAction open the back-step dialog.
 */
package com.dalnonia.transfer.merge.ui.transfer

import android.content.Intent
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.widget.StepThreeView
import com.dalnonia.transfer.ios.connect.BaseConnectActivity
import com.dalnonia.transfer.ios.connect.UsbConnectManager
import com.dalnonia.transfer.ios.fragment.UsbGuideWindow
import com.dalnonia.transfer.mine.FeedbackActivity
import com.dalnonia.transfer.mine.GuideDownloadActivity
import unnamed.AppInfoProvider
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.CacheCleaner
import unnamed.DialogHelper
import unnamed.LogReporter
import unnamed.PlatformType
import unnamed.SpanTextHelper

class MergeConnectActivity : BaseConnectActivity(), View.OnClickListener {
    private var guideScrollView: ScrollView? = null
    private var failedScrollView: ScrollView? = null
    private lateinit var guideWindow: UsbGuideWindow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init has to run before the isConnected check below; it takes the same stored value that
        // onDeviceReady reads later.
        UsbConnectManager.instance.init(AppPrefs.getLazyInstance().getMergeApp(this))

        setLayoutWithTitle(R.layout.act_usb_connect_merge, true, getString(R.string.usb_connect_title))
        //页面
        initViews()
        //OTG
        if (!UsbConnectManager.instance.isConnected) {
            showOppoOtgGuide(PlatformType.Merge)
        }
        CacheCleaner.clean()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back key, so the default handling neither finishes the
        // activity nor pops the guide fragment; the dialog handles it instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogHelper.showBackStepDialog(this)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackAction() {
        DialogHelper.showBackStepDialog(this)
    }

    override fun onDeviceReady() {
        val uuid = AppPrefs.getLazyInstance().getMergeApp(this)
        // A null uuid is passed as an empty string. The activity moves on and finishes only when
        // renameUuid returns true; otherwise it stays on this screen and only submits a log.
        if (CacheCleaner.renameUuid(uuid ?: "")) {
            launchActivity(MergeTransferIosActivity::class.java)
            finish()
        } else {
            LogReporter.submitMergeLog("merge usb connect rename uuid failure")
        }
    }

    override fun onUsbAttached() {

    }

    override fun onUsbDetached(name: String) {
        hideUsbGuide()
    }

    override fun onDeviceChanged(uuid1: String, uuid2: String, initState: Boolean) {
        hideUsbGuide()
    }

    override fun onConnectFailed(errorCode: Int) {
        hideUsbGuide()
        showConnectFailedView()
    }

    override fun onConnectRefused() {

    }

    override fun onConnectRequested() {
        // The guide window is created on the first request and reused after that; the isAdded
        // check keeps a repeated request from adding it twice.
        if (!this::guideWindow.isInitialized) {
            guideWindow = UsbGuideWindow()
        }
        if (!this.guideWindow.isAdded) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.dialog_in, R.anim.dialog_out)
            // addToBackStack is what lets hideUsbGuide remove the window through onBackPressed.
            // commitAllowingStateLoss lets the commit go through after state has been saved, but
            // the change may then be lost on restore.
            transaction.replace(R.id.merge_guide_containr_ios, this.guideWindow).addToBackStack(null).commitAllowingStateLoss()
            setTitleText(getString(R.string.usb_connect_guide_title))
        }
    }

    override fun onConnectSuccess(uuid: String, initState: Boolean) {
        hideUsbGuide()
    }

    private fun hideUsbGuide() {
        // Acts only while the guide window is shown. onBackPressed pops the back-stack entry added
        // in onConnectRequested, and the title returns to the one set in onCreate.
        if (this::guideWindow.isInitialized && this.guideWindow.isAdded) {
            setTitleText(getString(R.string.usb_connect_title))
            onBackPressed()
        }
    }

    private fun showConnectFailedView() {
        // The two scroll views are alternatives: the failed view replaces the guide view, and
        // nothing in this class switches back.
        guideScrollView?.visibility = View.GONE
        failedScrollView?.visibility = View.VISIBLE
        showToastResource(R.string.usb_connect_failed)
    }

    private fun initViews() {

        findViewById<TextView>(R.id.merge_usb_connect_ios_download_tv).setOnClickListener(this)
        val usbStepView = findViewById<StepThreeView>(R.id.usb_step_view)
        usbStepView.setStep(2, getString(R.string.step_transfer_backup))
        // The link opens FeedbackActivity and is set on the second download text view, not on the
        // one wired to onClick above.
        SpanTextHelper.applySpans(
                this,
                getString(R.string.failed_connect_feed),
                arrayOf(getString(R.string.failed_connect_feed_back)),
                arrayOf(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        startActivity(Intent(this@MergeConnectActivity, FeedbackActivity::class.java))
                    }
                }),
                findViewById(R.id.merge_usb_connect_ios_download_tv2))
        findViewById<LinearLayout>(R.id.merge_otg_guide_ios_ll).setOnClickListener(this)
        findViewById<ImageView>(R.id.merge_otg_guide_ios_fl).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.merge_otg_guide_ios_ll2).setOnClickListener(this)
        findViewById<ImageView>(R.id.merge_otg_guide_ios_fl2).setOnClickListener(this)
        //页面View切换
        guideScrollView = findViewById(R.id.merge_usb_connect_ios_guide_sv)
        failedScrollView = findViewById(R.id.merge_usb_connect_ios_failed_sv)
        //页面动图
        Glide.with(this).load(R.mipmap.reconnect_gif).into(findViewById<ImageView>(R.id.merge_connect_failed_ios_iv))
        //OTG Step1
        SpanTextHelper.applySpans(
                this,
                getString(R.string.otg_connect_step1_text),
                arrayOf(getString(R.string.otg_connect_step1_download_text)),
                arrayOf(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        startActivity(Intent(this@MergeConnectActivity, GuideDownloadActivity::class.java))
                    }
                }),
                findViewById(R.id.merge_otg_connect_ios_step1_tv))
    }

    /**
     * The four OTG guide views (two layouts and two images) all open the same guide web page; ids
     * not listed fall through the when and do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.merge_usb_connect_ios_download_tv -> startActivity(Intent(this, GuideDownloadActivity::class.java))
            R.id.merge_otg_guide_ios_ll, R.id.merge_otg_guide_ios_fl,
            R.id.merge_otg_guide_ios_ll2, R.id.merge_otg_guide_ios_fl2 ->
                AppLauncher.openWebPage(this, AppInfoProvider.getGuideUrl(this), getString(R.string.usb_connect_title))
        }
    }
}
