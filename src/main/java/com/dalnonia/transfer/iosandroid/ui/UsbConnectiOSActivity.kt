/*
 * Runs the screen that guides a user through connecting an iPhone to this device over USB/OTG. It
 * reacts to connection callbacks overridden from BaseConnectActivity: it shows or hides a guide
 * fragment, switches to a failure view, logs analytics events, and on a ready device opens the
 * success screen and finishes. onCreate must set the layout before initViews, because initViews
 * looks up the views that the callbacks later toggle. The guide fragment is shown through the back
 * stack, so hiding it is done by popping that stack.
 */
package com.dalnonia.transfer.iosandroid.ui

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.connect.BaseConnectActivity
import com.dalnonia.transfer.ios.connect.UsbConnectManager
import com.dalnonia.transfer.ios.fragment.UsbGuideWindow
import com.dalnonia.transfer.mine.FeedbackActivity
import com.dalnonia.transfer.mine.GuideDownloadActivity
import unnamed.Analytics
import unnamed.AppInfoProvider
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.CacheCleaner
import unnamed.LogReporter
import unnamed.PlatformType

class UsbConnectiOSActivity : BaseConnectActivity(), View.OnClickListener {
    /**
     * Created on the first connect request and reused afterwards; its isAdded flag is what both
     * onConnectRequested and dismissGuideWindow check.
     */
    private var guideWindow: UsbGuideWindow? = null
    /**
     * Both scroll views stay null until initViews binds them, which is why showFailedView
     * null-checks them.
     */
    private var guideScrollView: ScrollView? = null
    private var failedScrollView: ScrollView? = null

    public override fun onBackAction() {
        onBackPressed()
        Analytics.logFunctionEvent(this, PlatformType.iOSA, "OTG_BackDialogue", "")
    }

    /**
     * finish() removes this screen, so Back from the success screen does not return to the connect
     * flow.
     */
    public override fun onDeviceReady() {
        launchActivity(ConnectSuccessiOSActivity::class.java)
        finish()
    }

    public override fun onUsbAttached() {
        Analytics.logFunctionEvent(this, PlatformType.iOSA, "OTG_Connect", "")
    }

    public override fun onUsbDetached(name: String) {
        dismissGuideWindow()
    }

    /**
     * Logs the same OTG_Success event as onConnectSuccess, so both callbacks count as one success
     * in analytics.
     */
    public override fun onDeviceChanged(uuid1: String, uuid2: String, level: Boolean) {
        dismissGuideWindow()
        Analytics.logFunctionEvent(this, PlatformType.iOSA, "OTG_Success", "")
    }

    /**
     * The guide is closed before the failure view is shown, and the error code is logged as text,
     * for example 7 becomes "7".
     */
    public override fun onConnectFailed(errorCode: Int) {
        dismissGuideWindow()
        showFailedView()
        Analytics.logFunctionEvent(
            this,
            PlatformType.iOSA,
            "OTG_Failure",
            errorCode.toString()
        )
    }

    /**
     * A refusal reuses the OTG_Failure event with the fixed value "-101" but leaves the visible
     * views unchanged.
     */
    public override fun onConnectRefused() {
        Analytics.logFunctionEvent(this, PlatformType.iOSA, "OTG_Failure", "-101")
    }

    public override fun onConnectRequested() {
        if (guideWindow == null) {
            guideWindow = UsbGuideWindow()
        }

        // guideWindow is non-null here because it was assigned just above; the isAdded check keeps
        // repeated requests from stacking a second transaction.
        if (guideWindow?.isAdded!!.not()) {
            val fragmentTransaction =
                supportFragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(R.anim.dialog_in, R.anim.dialog_out)
            // addToBackStack lets dismissGuideWindow remove the fragment through onBackPressed,
            // and commitAllowingStateLoss does not throw if the activity state was already saved.
            fragmentTransaction
                .replace(R.id.guide_containr_ios, guideWindow!!)
                .addToBackStack(null)
                .commitAllowingStateLoss()

            // The guide title set here is changed back to the connect title in dismissGuideWindow.
            setTitleText(getString(R.string.usb_connect_guide_title))
        }
    }

    public override fun onConnectSuccess(uuid: String, level: Boolean) {
        dismissGuideWindow()
        Analytics.logFunctionEvent(this, PlatformType.iOSA, "OTG_Success", "")
    }

    /**
     * This does nothing unless the guide is showing, so onBackPressed only pops the guide entry
     * and never closes the activity from these callbacks.
     */
    private fun dismissGuideWindow() {
        if (guideWindow != null && guideWindow!!.isAdded) {
            setTitleText(getString(R.string.usb_connect_title))
            onBackPressed()
        }
    }

    private fun showFailedView() {

        if (guideScrollView != null) guideScrollView!!.visibility = View.GONE
        if (failedScrollView != null) failedScrollView!!.visibility = View.VISIBLE
        showToastResource(R.string.usb_connect_failed)


    }

    private fun initViews() {

        findViewById<TextView>(R.id.usb_connect_ios_download_tv).setOnClickListener(this)
        //单击下面是feedback
        val tv2 = findViewById<TextView>(R.id.usb_connect_ios_download_tv2)
        val content = getString(R.string.failed_connect_feed)
        val keyWord = getString(R.string.failed_connect_feed_back)
        // The search is case-sensitive; the clickable and colored ranges both span [index, index +
        // keyWord.length).
        val index = content.indexOf(keyWord, 0, false)
        val style = SpannableStringBuilder()
        style.append(content)
        style.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@UsbConnectiOSActivity,FeedbackActivity::class.java))
            }
        }, index, index + keyWord.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        style.setSpan(ForegroundColorSpan(resources.getColor(R.color.light_blue)), index, index + keyWord.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod the ClickableSpan would receive no taps.
        tv2.movementMethod = LinkMovementMethod.getInstance()
        tv2.text = style

        findViewById<LinearLayout>(R.id.otg_guide_ios_ll).setOnClickListener(this)
        findViewById<ImageView>(R.id.otg_guide_ios_fl).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.otg_guide_ios_ll2).setOnClickListener(this)
        findViewById<ImageView>(R.id.otg_guide_ios_fl2).setOnClickListener(this)
        guideScrollView = findViewById(R.id.usb_connect_ios_guide_sv)
        failedScrollView = findViewById(R.id.usb_connect_ios_failed_sv)

        val connectFailedIv: ImageView = findViewById(R.id.connect_failed_ios_iv)
        // Glide plays the animated reconnect image in the failure view.
        Glide.with(this).load(R.mipmap.reconnect_gif).into(connectFailedIv)

        //step1
        val step1Tv = findViewById<TextView>(R.id.otg_connect_ios_step1_tv)
        val contentStep1 = getString(R.string.otg_connect_step1_text)
        val keyWordStep1 = getString(R.string.otg_connect_step1_download_text)
        // Uses the same span pattern as the feedback link, but this one opens
        // GuideDownloadActivity.
        val indexStep1 = contentStep1.indexOf(keyWordStep1, 0, false)
        val styleStep1 = SpannableStringBuilder()
        styleStep1.append(contentStep1)
        styleStep1.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@UsbConnectiOSActivity,GuideDownloadActivity::class.java))
            }
        }, indexStep1, indexStep1 + keyWordStep1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        styleStep1.setSpan(ForegroundColorSpan(resources.getColor(R.color.light_blue)), indexStep1, indexStep1 + keyWordStep1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        step1Tv.movementMethod = LinkMovementMethod.getInstance()
        step1Tv.text = styleStep1
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.usb_connect_ios_download_tv -> {
                startActivity(Intent(this,GuideDownloadActivity::class.java))
            }

            // All four guide views open the same URL, titled with the connect screen title.
            R.id.otg_guide_ios_ll, R.id.otg_guide_ios_fl ,R.id.otg_guide_ios_ll2, R.id.otg_guide_ios_fl2 -> {
                AppLauncher.openWebPage(this, AppInfoProvider.getGuideUrl(this), this.getString(R.string.usb_connect_title))
                // All four guide views open the same guide page. Only the event differs: Tutorials1 for
                // the layouts, Tutorials2 for the images.
                if (v!!.id == R.id.otg_guide_ios_ll ||  v.id == R.id.otg_guide_ios_ll2) {
                    Analytics.logFunctionEvent(this, PlatformType.iOSA, "OTG_Tutorials1", "")
                } else {
                    Analytics.logFunctionEvent(this, PlatformType.iOSA, "OTG_Tutorials2", "")
                }
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manager is set up with the restore-app preference before the layout and views exist.
        UsbConnectManager.instance
            .init(AppPrefs.instance.getRestoreApp(this))
        // This must run before initViews, which calls findViewById on this layout.
        setLayoutWithTitle(R.layout.act_usb_connect_ios, true, getString(R.string.usb_connect_title))
        initViews()

        val platformTypes = PlatformType.iOSA
        showOppoOtgGuide(platformTypes)
        CacheCleaner.reconnect()
        LogReporter.logAppVersions(this)
        Analytics.logFunctionEvent(this, platformTypes, "OTG_View", "")

        Analytics.logAppsFlyerEvent(this,"ios_android_start")
    }
}
