/*
 * Runs the screen that walks the user through connecting an iOS device over USB OTG, and gates the
 * move to the iOS transfer screen behind a subscription check. onCreate starts UsbConnectManager
 * with the stored transfer app, builds the layout and wires the clickable texts. Connection
 * callbacks from BaseConnectActivity then enable or disable Next, show or remove the guide
 * fragment, swap in the failure view and log analytics events. Next goes to transferOrSubscribe,
 * which uses the cached subscription state, then the repository, then the subscribe screen, whose
 * RESULT_OK return repeats the repository check. transfer renames the uuid through CacheCleaner
 * before opening TransferIosActivity.
 */
package com.dalnonia.transfer.ios.ui.transfer

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.dalnonia.transfer.ICareFoneApp
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.connect.BaseConnectActivity
import com.dalnonia.transfer.ios.connect.UsbConnectManager
import com.dalnonia.transfer.ios.fragment.UsbGuideWindow
import com.dalnonia.transfer.mine.FeedbackActivity
import com.dalnonia.transfer.mine.GuideDownloadActivity
import com.dalnonia.transfer.subs.SubscribeIosActivity
import com.dalnonia.transfer.subs.vm.SubscriptionStateViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AppInfoProvider
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.CacheCleaner
import unnamed.DialogHelper
import unnamed.LogReporter
import unnamed.Platform
import unnamed.PremiumStatusRepository

/**
 * A single onClick serves every tappable view wired in initViews, dispatching on the view id.
 */
class UsbConnectActivity : BaseConnectActivity(), View.OnClickListener {

    /**
     * Created on the first connect request and reused after that; its isAdded flag decides whether
     * dismissGuideWindow has anything to pop.
     */
    private var guideWindow: UsbGuideWindow? = null
    /**
     * Both scroll views stay null until initViews runs, so the safe calls in showFailedView do
     * nothing before then.
     */
    private var guideScroll: ScrollView? = null
    private var failedScroll: ScrollView? = null

    /**
     * Taken from the application's provider on first use, which happens when transferOrSubscribe
     * reads the cached subscribed state.
     */
    private val subscriptionState by lazy {
        ICareFoneApp.getInstance()!!.createViewModelProvider().get(SubscriptionStateViewModel::class.java)
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; the subscribe screen's result arrives here.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            handleConnectResult(result)
        }

    /**
     * The result code alone is not trusted: on RESULT_OK the repository is asked again on a
     * background thread, and if it still reports no premium the user simply stays on this screen.
     */
    private fun handleConnectResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            lifecycleScope.launch(Dispatchers.Default) {
                val subscribed = PremiumStatusRepository.getInstance().isPremium(this@UsbConnectActivity)
                if(subscribed) {
                    transfer()
                }
            }
        }
    }

    override fun onBackAction() {
        DialogHelper.showBackStepDialog(this)
        Analytics.logFunctionEvent(this, Platform.iOS, "OTG_BackDialogue", "")
    }

    /**
     * Next is enabled here and disabled again in onUsbDetached, so it is clickable only while a
     * ready device is attached.
     */
    override fun onDeviceReady() {
        findViewById<TextView>(R.id.next).isEnabled = true
    }

    override fun onUsbAttached() {
        Analytics.logFunctionEvent(this, Platform.iOS, "OTG_Connect", "")
    }

    override fun onUsbDetached(name: String) {
        findViewById<TextView>(R.id.next).isEnabled = false
        dismissGuideWindow()
    }

    /**
     * Logs the same success event as onConnectSuccess and likewise closes the guide.
     */
    override fun onDeviceChanged(uuid1: String, uuid2: String, isTrusted: Boolean) {
        dismissGuideWindow()
        Analytics.logFunctionEvent(this, Platform.iOS, "OTG_Success", "")
    }

    /**
     * Failure closes the guide first, then swaps the guide view for the failure view, and reports
     * the numeric error code.
     */
    override fun onConnectFailed(errorCode: Int) {
        dismissGuideWindow()
        showFailedView()
        Analytics.logFunctionEvent(this, Platform.iOS, "OTG_Failure", errorCode.toString())
    }

    /**
     * A refusal only logs a fixed code under the failure event; the screen itself does not change.
     */
    override fun onConnectRefused() {
        Analytics.logFunctionEvent(this, Platform.iOS, "OTG_Failure", "-101")
    }

    override fun onConnectRequested() {
        if (guideWindow == null) {
            guideWindow = UsbGuideWindow()
        }
        // The isAdded check keeps repeated requests from adding the fragment twice. The back stack
        // entry is what dismissGuideWindow later pops, and commitAllowingStateLoss lets a callback
        // arriving after onSaveInstanceState commit without throwing.
        if (guideWindow?.isAdded != true) {
            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(R.anim.dialog_in, R.anim.dialog_out)
                replace(R.id.guide_containr, guideWindow!!)
                addToBackStack(null)
            }.commitAllowingStateLoss()

            setTitleText(getString(R.string.usb_connect_guide_title))
        }
    }

    override fun onConnectSuccess(uuid: String, trusted: Boolean) {
        dismissGuideWindow()
        Analytics.logFunctionEvent(this, Platform.iOS, "OTG_Success", "")
    }

    /**
     * The repository check runs on Dispatchers.Default. Only the subscribe screen launch switches
     * to Main, and it reports through resultLauncher.
     */
    private fun checkSubscription() {
        lifecycleScope.launch(Dispatchers.Default) {
            val subscribed = PremiumStatusRepository.getInstance().isPremium(this@UsbConnectActivity)
            if(subscribed) {
                transfer()
            } else {
                withContext(Dispatchers.Main) {
                    val params: Map<String, String> = LinkedHashMap<String, String>().apply {
                        put("function", Platform.iOS.functionName())
                    }
                    SubscribeIosActivity.start(this@UsbConnectActivity, resultLauncher, params)
                }
            }
        }
    }

    /**
     * Does something only while the guide is added. It restores the main title and issues a back
     * press, which pairs with the back stack entry added in onConnectRequested.
     */
    private fun dismissGuideWindow() {
        if (guideWindow?.isAdded == true) {
            setTitleText(getString(R.string.usb_connect_title))
            onBackPressed()
        }
    }

    /**
     * Nothing in this class switches the view back to the guide after a failure.
     */
    private fun showFailedView() {
        guideScroll?.visibility = View.GONE
        failedScroll?.visibility = View.VISIBLE

        showToastResource(R.string.usb_connect_failed)
    }

    private fun initViews() {
        findViewById<TextView>(R.id.usb_connect_download_tv).setOnClickListener(this)
        // Feedback
        val usbConnectDownloadTv2 = findViewById<TextView>(R.id.usb_connect_download_tv2)
        val string = getString(R.string.failed_connect_feed)
        val failedConnectFeed = getString(R.string.failed_connect_feed_back)
        // The link text must occur inside the full text, or indexOf returns -1 and setSpan rejects
        // the negative start. For example, with the full text "Still failing? Feedback" and the
        // link "Feedback", the spans cover 15 to 23.
        val indexOf = string.indexOf(failedConnectFeed)
        val spannableString = SpannableStringBuilder()
        spannableString.append(string)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@UsbConnectActivity, FeedbackActivity::class.java)
                this@UsbConnectActivity.startActivity(intent)
            }
        }, indexOf, failedConnectFeed.length + indexOf, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            indexOf, failedConnectFeed.length + indexOf,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Without LinkMovementMethod the ClickableSpan would never receive taps.
        usbConnectDownloadTv2.movementMethod = LinkMovementMethod.getInstance()
        usbConnectDownloadTv2.text = spannableString

        findViewById<LinearLayout>(R.id.otg_guide_ll).setOnClickListener(this)
        findViewById<ImageView>(R.id.otg_guide_fl).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.otg_guide_ll2).setOnClickListener(this)
        findViewById<ImageView>(R.id.otg_guide_fl2).setOnClickListener(this)
        findViewById<TextView>(R.id.next).setOnClickListener(this)

        guideScroll = findViewById(R.id.usb_connect_guide_sv)
        failedScroll = findViewById(R.id.usb_connect_failed_sv)

        // Glide plays the mipmap gif inside the failure view.
        Glide.with(this)
            .load(R.mipmap.reconnect_gif)
            .into(findViewById<ImageView>(R.id.connect_failed_iv))

        val textView = getString(R.string.otg_connect_step1_text)
        // Same span pattern as the feedback text: the download phrase must be a substring of the
        // step text, and tapping it opens GuideDownloadActivity.
        val indexOf1 = textView.indexOf(getString(R.string.otg_connect_step1_download_text))
        val spannableString1 = SpannableStringBuilder()
        spannableString1.append(textView)
        spannableString1.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                this@UsbConnectActivity.startActivity(Intent(this@UsbConnectActivity, GuideDownloadActivity::class.java))
            }
        }, indexOf1, getString(R.string.otg_connect_step1_download_text).length + indexOf1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString1.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            indexOf1,
            getString(R.string.otg_connect_step1_download_text).length + indexOf1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.otg_connect_step1_tv).let {
            it.movementMethod = LinkMovementMethod.getInstance()
            it.text = spannableString1
        }
    }

    override fun onClick(view: View?) {
        when(view?.id) {
            R.id.usb_connect_download_tv -> {
                startActivity(Intent(this, GuideDownloadActivity::class.java))
            }
            // All four guide views open the same guide page. The linear layouts log the first
            // tutorial event and the image views log the second.
            R.id.otg_guide_ll,
            R.id.otg_guide_fl,
            R.id.otg_guide_ll2,
            R.id.otg_guide_fl2 -> {
                AppLauncher.openWebPage(this, AppInfoProvider.getGuideUrl(this) , getString(R.string.usb_connect_title))
                when(view.id) {
                    R.id.otg_guide_ll, R.id.otg_guide_ll2 -> {
                        Analytics.logFunctionEvent(this, Platform.iOS, "OTG_Tutorials1", "")
                    }
                    else -> {
                        Analytics.logFunctionEvent(this, Platform.iOS, "OTG_Tutorials2", "")
                    }
                }
            }
            R.id.next -> {
                Analytics.logFunctionEvent(this, Platform.iOS, "OTG_Transfer", "")
                transferOrSubscribe()
            }
        }
    }

    private fun transferOrSubscribe() {
        // Only a subscribed state transfers right away. Any other value falls back to the
        // repository check, which may open the subscribe screen.
        when(subscriptionState.subscribedState.value) {
            true -> {
                transfer()
            }
            else -> {
                checkSubscription()
            }
        }
    }

    /**
     * May run on Default (from the subscription checks) or on Main. The rename happens on the
     * calling thread, and only the activity launch is moved to Main. A missing transfer app is
     * passed as an empty string, and a failed rename just submits a log while the user stays on
     * this screen.
     */
    private fun transfer() {
        if (CacheCleaner.renameUuid(AppPrefs.getLazyInstance().getTransferApp(this@UsbConnectActivity) ?: "")) {
            lifecycleScope.launch(Dispatchers.Main) {
                launchActivity(TransferIosActivity::class.java)
            }
        } else {
            LogReporter.submitIosLog("usb connect rename uuid failure")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The manager is initialised before the layout and views are built.
        UsbConnectManager.instance.init(AppPrefs.getLazyInstance().getTransferApp(this))

        setLayoutWithTitle(R.layout.act_usb_connect, true, getString(R.string.usb_connect_title))
        initViews()
        showOppoOtgGuide(Platform.iOS)
        Analytics.logFunctionEvent(this, Platform.iOS, "OTG_View", "")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back key, so super never finishes the activity; the confirm
        // dialog handles leaving instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogHelper.showBackStepDialog(this)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
