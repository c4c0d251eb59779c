/*
 * Shows a trial subscription screen that either takes the user to the transfer feature they came
 * from or starts a Google Play subscription first. onCreate reads the "function" extra and logs a
 * view event. initView wires the clicks and loads the displayed price in the background. The
 * top-area clicks check the network and the subscription state off the main thread, then open the
 * feature, call subscribe, or show a toast. The fields functionType, analyticsParam, price and
 * currency are shared by all of these steps, and price and currency are filled in asynchronously.
 */
package com.dalnonia.transfer.main

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.dalnonia.base.component.BaseActivity
import com.dalnonia.gpay.model.OrderInfo
import com.dalnonia.transfer.R
import com.dalnonia.transfer.android.WifiGuideActivity
import com.dalnonia.transfer.ios.ui.BackupListIOSActivity
import com.dalnonia.transfer.iosandroid.ui.UsbConnectiOSActivity
import com.dalnonia.transfer.merge.ui.MergeBackupLastActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AnalyticsUtils
import unnamed.FunctionType
import unnamed.GooglePayCallback
import unnamed.GooglePayInstance
import unnamed.GooglePayStatus
import unnamed.GooglePlayHelper
import unnamed.Logger
import unnamed.NetworkHelper
import unnamed.SubscribeStatus
import unnamed.SubscribeStatusManager
import unnamed.TextSpanUtils
import unnamed.ToastUtils

class SubscribeTrialActivity : BaseActivity(), View.OnClickListener {

    /**
     * Stays empty when the intent has no "function" extra, and openFunction then takes its else
     * branch to BackupListIOSActivity.
     */
    private var functionType = ""
    /**
     * Stays empty unless functionType is set, so every trial event logged from this screen sends
     * an empty parameter in that case.
     */
    private var analyticsParam = ""
    /**
     * Null until the price coroutine in initView finishes, so a purchase event logged before then
     * passes null for price and currency.
     */
    private var price: String? = null
    private var currency: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_subscribe_trial)
        initView()
        // Read after initView, which does not use it; the price lookup started there may still be
        // running.
        functionType = intent?.getStringExtra("function") ?: ""
        if (functionType.isNotEmpty()) {
            analyticsParam = AnalyticsUtils.getAnalyticsParam(this, functionType)
        }
        // Logged on every creation, even when analyticsParam is empty.
        AnalyticsUtils.logTrialEvent(this, FunctionType.Trial, "_View", analyticsParam)
    }

    private fun initView() {
        findViewById<ImageButton>(R.id.subscribe_trial_back_ib).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.subscribe_trial_year_btn).setOnClickListener(this)
        // All clickable views share this activity as listener, and onClick tells them apart by
        // view id.
        findViewById<RelativeLayout>(R.id.sub_trial_top_rl).setOnClickListener(this)

        val userInfo = findViewById<TextView>(R.id.subscribe_trial_user_tv)
        val trial_retentionPunction = getString(R.string.subscribe_service_user_text)
        val userCount = getString(R.string.subscribe_service_user_count_text)
        // Styles the user count inside the service text
        TextSpanUtils.setHighlightText(
            this,
            trial_retentionPunction,
            arrayOf(userCount),
            userInfo
        )
        userInfo.setOnClickListener(this)

        findViewById<TextView>(R.id.subscribe_trial_top_btn).setOnClickListener(this)
        findViewById<ImageView>(R.id.sub_trial_top_icon_iv).setOnClickListener(this)
        // Loads the price and currency, falling back to 14.99 USD
        lifecycleScope.launch(Dispatchers.Default){
            // Runs on Dispatchers.Default, so price and currency are written from a background
            // thread.
            val billingClient = GooglePlayHelper.getInstance().billingClient
            val pricePair = GooglePayInstance.instance(this@SubscribeTrialActivity)?.getLastMonthOrYearPrice(billingClient)
            val pricePairFirst = pricePair?.get(0)
            val pricePairSecond = pricePair?.get(1)
            // A null pair or an empty first entry gives "14.99". The currency falls back only on
            // null, so a pair of "" and "EUR" yields price "14.99" and currency "EUR".
            price = if (TextUtils.isEmpty(pricePairFirst)) {
                "14.99"
            } else pricePairFirst
            currency = pricePairSecond ?: "USD"
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.subscribe_trial_back_ib -> onBackPressed()
            // Opens the feature directly with no subscription check, then logs the "_Trial" event.
            R.id.subscribe_trial_year_btn -> {
                openFunction()
                AnalyticsUtils.logTrialEvent(
                    this,
                    FunctionType.Trial,
                    "_Trial",
                    analyticsParam
                )
            }
            // These four views share the same gate: if already subscribed, open the feature;
            // otherwise start a purchase.
            R.id.sub_trial_top_rl,
            R.id.subscribe_trial_user_tv,
            R.id.subscribe_trial_top_btn,
            R.id.sub_trial_top_icon_iv -> {
                lifecycleScope.launch(Dispatchers.Default){
                    // The network is checked first, so no subscription lookup happens offline. If
                    // the lookup returns false the result is NOTPAY, and if it returns true the
                    // result is GPAY.
                    val subStatus = when {
                        !NetworkHelper.isNetworkAvailable(this@SubscribeTrialActivity) -> SubscribeStatus.DISCONNECT
                        !SubscribeStatusManager.getInstance()
                            .getSubscribeStatus(
                                this@SubscribeTrialActivity
                            ) -> SubscribeStatus.NOTPAY
                        else -> SubscribeStatus.GPAY
                    }
                    // The result is handled on the main thread because it can start an activity,
                    // finish this one, or show a toast.
                    withContext(Dispatchers.Main){
                        when (subStatus) {
                            SubscribeStatus.GPAY -> {
                                openFunction()
                            }
                            SubscribeStatus.NOTPAY -> {
                                subscribe()
                                Logger.d("trial request subscribe")
                            }
                            SubscribeStatus.DISCONNECT -> {
                                ToastUtils.showDisconnectToast(this@SubscribeTrialActivity)
                                Logger.d("trial request subscribe disconnect")
                            }
                            else -> {}
                        }
                    }
                }
            }

        }

    }

    /**
     * Starts the purchase flow in a background coroutine and does not wait for it. The checkout
     * and click events below are therefore logged right away, before any callback reports the
     * outcome.
     */
    private fun subscribe() {
        lifecycleScope.launch(Dispatchers.Default) {
            GooglePayInstance.instance(this@SubscribeTrialActivity)?.subscribe(
                this@SubscribeTrialActivity,
                GooglePlayHelper.getInstance().billingClient,
                object : GooglePayCallback {
                    // The orders are stored through updateSubData before the feature is opened.
                    // openFunction is posted to Main so that startActivity and finish run on the
                    // main thread whatever thread delivers the callback.
                    override fun onSuccess(orderList: MutableList<OrderInfo>) {
                        GooglePayStatus.updateSubData(
                            this@SubscribeTrialActivity,
                            orderList,
                            GooglePlayHelper.getInstance().billingClient
                        )
                        lifecycleScope.launch(Dispatchers.Main) {
                            openFunction()
                        }
                        Logger.d("trial subscribe success")
                        AnalyticsUtils.logPurchaseEvent(this@SubscribeTrialActivity, price, currency)
                        AnalyticsUtils.logTrialEvent(
                            this@SubscribeTrialActivity,
                            FunctionType.Trial,
                            "_Success",
                            analyticsParam
                        )
                    }

                    // Same as onSuccess except that it skips updateSubData, so restored orders are
                    // not stored from here.
                    override fun onRestoreSuccess(orderList: MutableList<OrderInfo>) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            openFunction()
                        }
                        Logger.d("trial subscribe success")
                        AnalyticsUtils.logPurchaseEvent(this@SubscribeTrialActivity, price, currency)
                        AnalyticsUtils.logTrialEvent(
                            this@SubscribeTrialActivity,
                            FunctionType.Trial,
                            "_Success",
                            analyticsParam
                        )
                    }

                    // The screen stays open. The failure event uses the fixed value "cancel" in
                    // place of analyticsParam.
                    override fun onCancel() {
                        Logger.d("trial subscribe cancel")
                        AnalyticsUtils.logFailedPurchaseEvent(this@SubscribeTrialActivity, price, currency)
                        AnalyticsUtils.logTrialEvent(
                            this@SubscribeTrialActivity,
                            FunctionType.Trial,
                            "_Failure",
                            "cancel"
                        )
                    }

                    // The screen stays open. A null errMsg is logged as an empty string in the
                    // trial event.
                    override fun onFailure(errMsg: String?) {
                        Logger.d("trial subscribe failure $errMsg")
                        AnalyticsUtils.logFailedPurchaseEvent(
                            this@SubscribeTrialActivity,
                            price,
                            currency
                        )
                        AnalyticsUtils.logTrialEvent(
                            this@SubscribeTrialActivity,
                            FunctionType.Trial,
                            "_Failure",
                            errMsg ?: ""
                        )
                    }

                    // The toast is posted to Main because this callback may arrive off the main
                    // thread.
                    override fun onDisconnect() {
                        lifecycleScope.launch(Dispatchers.Main) {
                            ToastUtils.showDisconnectToast(this@SubscribeTrialActivity)
                        }
                        AnalyticsUtils.logTrialEvent(
                            this@SubscribeTrialActivity,
                            FunctionType.Trial,
                            "_GPNoConnect",
                            analyticsParam
                        )
                        Logger.d("trial subscribe disconnect")
                    }

                    // Intentionally empty: this screen has no payment view to refresh.
                    override fun onRefreshGpayView() {
                    }
                })
        }
        AnalyticsUtils.logBeginCheckoutEvent(this, price, currency)
        AnalyticsUtils.logTrialEvent(this, FunctionType.Trial, "_Click", analyticsParam)
    }

    // Opens the screen of the function this trial was started from
    private fun openFunction() {
        // Each branch finishes this activity after starting the target, so Back does not return to
        // the trial screen. Unknown or empty function types fall through to the iOS backup list.
        when (functionType) {
            FunctionType.iOS.getFunctionType() -> {
                startActivity(Intent(this, BackupListIOSActivity::class.java))
                finish()
            }
            FunctionType.Android.getFunctionType() -> {
                startActivity(Intent(this, WifiGuideActivity::class.java))
                finish()
            }
            FunctionType.iOSA.getFunctionType() -> {
                startActivity(Intent(this, UsbConnectiOSActivity::class.java))
                finish()
            }
            FunctionType.Merge.getFunctionType() -> {
                startActivity(Intent(this, MergeBackupLastActivity::class.java))
                finish()
            }
            else -> {
                startActivity(Intent(this, BackupListIOSActivity::class.java))
                finish()
            }
        }
    }

}
