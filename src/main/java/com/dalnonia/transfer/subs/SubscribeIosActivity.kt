/*
 * Runs a subscription screen: onCreate binds the views, attaches observers to the view model's
 * LiveData, builds an analytics source label from intent extras, logs view events and then starts
 * a product query. The observers fill in the price, total and discount text. Until products load,
 * tapping either plan layout re-runs the query; after a successful load, the monthly layout buys
 * plan 0 and the quarterly layout buys plan 1. A purchase state of 0 sets RESULT_OK and closes the
 * screen, while back or close sets RESULT_CANCELED. Callers start the screen through the companion
 * helpers, which copy a string map into intent extras.
 */
package com.dalnonia.transfer.subs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R

import java.util.HashSet
import java.util.Locale

import unnamed.Analytics
import unnamed.AppInfoProvider
import unnamed.AppLauncher
import unnamed.DialogHelper
import unnamed.LogReporter
import unnamed.PlatformType
import unnamed.SubscribeConfig
import unnamed.applyGradient
import unnamed.onClick

class SubscribeIosActivity : BaseActivity() {
    /**
     * Created on first access and scoped to this activity through ViewModelProvider, so the same
     * instance outlives configuration changes.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(SubscribeViewModel::class.java) }
    lateinit var quarterlyLayout: ConstraintLayout
    lateinit var quarterPrice: TextView
    lateinit var quarterPricePer: TextView
    lateinit var saveOff: TextView
    lateinit var monthPrice: TextView
    lateinit var monthLayout: ConstraintLayout
    lateinit var privacy: TextView
    lateinit var terms: TextView
    lateinit var monthlyTitle: TextView

    /**
     * The attribution label is passed to purchase; it stays empty when none of the relevant extras
     * are present.
     */
    private var source = ""

    /**
     * Captured when the activity object is built and used only to measure time on the page at back
     * press.
     */
    private val openedAt = System.currentTimeMillis()
    /**
     * An eventKey_enter value in this set logs pay_show as "1"; any other value, including a
     * missing one, logs "3".
     */
    private val knownSources: HashSet<String> = hashSetOf("Home", "Mine", "Homeicon", "Tool", "Status", "Chat", "Downloaded")

    override fun onBackPressed() {
        // Integer division truncates to whole seconds, so 2,900 ms logs "2".
        val duration = (System.currentTimeMillis() - openedAt) / 1000
        Analytics.logEventWithValue(this, "Pay_Back", duration.toString())
        // The result is set before finish so the caller receives a cancel; the close button also
        // routes through here.
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_subscribe)
        bindViews()
        observeViewModel()

        // Builds the label from extras, for example function resolving to "R" plus type "Q" gives
        // "RQ"; if both are absent or empty, eventKey_enter is used instead.
        val source = intent?.getStringExtra("function")
        val subType = intent?.getStringExtra("type")
        if (!source.isNullOrEmpty()) {
            this.source = Analytics.resolveFunctionName(this, source)
        }

        if (!subType.isNullOrEmpty()) {
            this.source += subType
        }

        // This extra is read even when a label already exists, because it also decides the
        // pay_show value below.
        val enterSource = intent.getStringExtra("eventKey_enter")
        if (this.source.isEmpty() && enterSource != null) {
            this.source = enterSource
        }

        if (knownSources.contains(enterSource)) {
            Analytics.logEventWithValue(this, "pay_show", "1")
        } else {
            Analytics.logEventWithValue(this, "pay_show", "3")
        }

        Analytics.logFunctionEvent(this, PlatformType.Pay, "_View", this.source)
        Analytics.logAppsFlyerEvent(this, "subscribe_page")

        LogReporter.submitIosLog("subscribe page --")
        // loadData shows a loading dialog, which is dismissed in the productsLoaded observer.
        loadData()
    }

    private fun bindViews() {
        quarterlyLayout = findViewById(R.id.quarterly_layout)
        quarterPrice = findViewById(R.id.quarterly_price)
        quarterPricePer = findViewById(R.id.quarterly_price_per)
        saveOff = findViewById(R.id.sub_save_off)
        // The quarterly total line is shown only when the quarterly price is shown per month.
        if (SubscribeConfig.getInstance().showPerMonthPrice()) {
            quarterPrice.visibility = View.VISIBLE
        } else {
            quarterPrice.visibility = View.GONE
        }

        monthLayout = findViewById(R.id.monthly_layout)
        monthlyTitle = findViewById(R.id.monthly_title)
        monthPrice = findViewById(R.id.monthly_price)
        privacy = findViewById(R.id.privacy_policy)
        terms = findViewById(R.id.service_of_term)

        val titleView = findViewById<TextView>(R.id.subscribe_title)
        titleView.applyGradient(0x2ECEB3, 0x2497D8)
        monthlyTitle.applyGradient(0x45DEC4, 0x4EBCFA)
        monthPrice.applyGradient(0x45DEC4, 0x4EBCFA)
        privacy.setOnClickListener {
            AppLauncher.launchBrowser(this, AppInfoProvider.getPrivacyPolicyUrl(this), getString(R.string.policy_text))
        }
        terms.setOnClickListener {
            AppLauncher.launchBrowser(this, AppInfoProvider.getTermsUrl(this), getString(R.string.terms_of_service))
        }

        findViewById<ImageView>(R.id.sub_close).setOnClickListener { onBackPressed() }
        // These initial handlers only retry the query; the productsLoaded observer replaces them
        // once a result arrives.
        monthLayout.onClick { loadData() }
        quarterlyLayout.onClick { loadData() }

        // Only the language is compared, so every Arabic region variant gets the alternate
        // background.
        if (Locale("ar").language == Locale.getDefault().language) {
            val bg = findViewById<ImageView>(R.id.subscribe_background)
            bg.setImageResource(R.mipmap.subscribe_background_ar)
        }
    }

    /**
     * Each call shows the loading dialog again and starts a fresh query; retry taps come here.
     */
    fun loadData() {
        showLoading()
        viewModel.queryProducts(this)
    }

    private fun observeViewModel() {
        // A null price from the view model is treated as a failed query and shows the short
        // network error instead of a price.
        viewModel.monthPrice.observe(this) { monthPrice ->
            if (monthPrice == null) {
                this.monthPrice.text = getString(R.string.network_error_short)
            } else {
                this.monthPrice.text = SpannableStringBuilder(monthPrice).append(getString(R.string.per_month))
            }
        }
        viewModel.quarterlyPricePer.observe(this) { quarterlyPrice ->
            if (quarterlyPrice == null) {
                quarterPricePer.text = getString(R.string.network_error_short)
            } else {
                // Shown per month, the quarterly price takes the per-month suffix, since the full
                // quarterly total is shown separately.
                quarterPricePer.text = SpannableStringBuilder(quarterlyPrice)
                    .append(if (SubscribeConfig.getInstance().showPerMonthPrice()) getString(R.string.per_month) else getString(R.string.per_quarter))
            }
        }
        viewModel.quarterlyTotal.observe(this) { total ->
            if (total == null) {
                quarterPrice.text = getString(R.string.network_error_short)
            } else {
                // The total is formatted into the total template before the optional truncation
                // below.
                val totalText = getString(R.string.total, total)
                // Keep only the part before the "/" separator
                quarterPrice.text = if (SubscribeConfig.getInstance().hideTotalPeriod()) totalText.substring(0, totalText.indexOf("/")) else totalText
            }
        }
        viewModel.saveOffPercent.observe(this) { percent ->
            if (percent == null) {
                saveOff.text = getString(R.string.network_error_short)
            } else {
                // The percent value is inserted into the save_off template.
                saveOff.text = getString(R.string.save_off, percent)
            }
        }
        // When true, both buttons switch to the subscribe text and their clicks start a purchase;
        // when false, they show refresh and re-query. The dialog is dismissed in both cases.
        viewModel.productsLoaded.observe(this) { hasSub ->
            if (hasSub!!) {
                findViewById<TextView>(R.id.monthly_button).text = getString(R.string.subscribe_text)
                findViewById<TextView>(R.id.quarterly_button).text = getString(R.string.subscribe_text)
                monthLayout.onClick { subscribe(0) }
                quarterlyLayout.onClick { subscribe(1) }
            } else {
                findViewById<TextView>(R.id.monthly_button).text = getString(R.string.refresh)
                findViewById<TextView>(R.id.quarterly_button).text = getString(R.string.refresh)
                monthLayout.onClick { loadData() }
                quarterlyLayout.onClick { loadData() }
            }
            dismissDialog()
        }
        // 0 means success and closes with RESULT_OK, 2 shows the disconnect dialog, and null or
        // any other value leaves the page open.
        viewModel.purchaseState.observe(this) { status: Int? ->
            if (status == null || status != 0) {
                if (status != null && status == 2) {
                    DialogHelper.showDisconnectGoogleDialog(this)
                }
            } else {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Index 0 comes from the monthly layout and 1 from the quarterly layout; the label built in
     * onCreate is forwarded for attribution.
     */
    private fun subscribe(type: Int) {
        viewModel.purchase(this, type, source)
    }

    companion object {
        /**
         * Copies each pair as a string extra (onCreate reads function, type and eventKey_enter);
         * the result comes back through the launcher's callback.
         */
        fun start(context: Context, launcher: ActivityResultLauncher<Intent>, params: Map<String, String>) {
            val intent = Intent(context, SubscribeIosActivity::class.java)
            for ((key, value) in params) {
                intent.putExtra(key, value)
            }
            launcher.launch(intent)
        }

        /**
         * Passes the same extras but uses startActivityForResult, so the result arrives in the
         * caller's onActivityResult with this requestCode.
         */
        fun startForResult(activity: Activity, requestCode: Int, params: Map<String, String>) {
            val intent = Intent(activity, SubscribeIosActivity::class.java)
            for ((key, value) in params) {
                intent.putExtra(key, value)
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
