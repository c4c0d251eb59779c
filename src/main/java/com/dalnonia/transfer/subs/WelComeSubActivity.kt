/*
 * Runs a subscription offer screen that shows monthly and quarterly plan prices and lets the user
 * buy one. onCreate inflates the layout, binds views and registers LiveData observers on
 * SubscribeViewModel, then asks the view model for products. Each price observer writes into a
 * view set in bindViews, so bindViews must run before observeViewModel. The productsReady observer
 * swaps both plan cards between retrying the product query and starting a purchase. A successful
 * purchase, the close button and back navigation all open MainActivity and finish this screen.
 */
package com.dalnonia.transfer.subs

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.main.MainActivity
import java.util.Locale
import unnamed.Analytics
import unnamed.AppInfoProvider
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.DialogHelper
import unnamed.LogReporter
import unnamed.SubscribeConfig
import unnamed.TextGradient
import unnamed.setOnSingleClickListener

class WelComeSubActivity : BaseActivity() {
    lateinit var privacy: TextView
    lateinit var terms: TextView
    lateinit var saveOff: TextView
    lateinit var monthlyTitle: TextView
    lateinit var monthPrice: TextView
    lateinit var quarterPricePer: TextView
    lateinit var quarterPrice: TextView

    lateinit var quarterlyLayout: ConstraintLayout
    lateinit var monthLayout: ConstraintLayout

    /**
     * Created lazily and scoped to this activity, so the first observe call in onCreate creates
     * it.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(SubscribeViewModel::class.java) }

    /**
     * Filled in onCreate and passed to every purchase call; it stays empty only until onCreate
     * assigns it.
     */
    var startType = ""
    /**
     * Captured when the instance is constructed; onBackPressed uses it to report whole seconds on
     * screen, e.g. 12,500 ms elapsed gives "12".
     */
    private val startTime = System.currentTimeMillis()

    fun bindViews() {
        quarterlyLayout = findViewById(R.id.quarterly_layout)
        quarterPrice = findViewById(R.id.quarterly_price)
        quarterPricePer = findViewById(R.id.quarterly_price_per)

        saveOff = findViewById(R.id.sub_save_off)
        // The total-price line shows only when the config shows a per-month price, the same flag
        // that picks the quarterly suffix in observeViewModel.
        quarterPrice.isVisible = SubscribeConfig.getInstance().showPerMonthPrice()

        monthLayout = findViewById(R.id.monthly_layout)
        monthlyTitle = findViewById(R.id.monthly_title)
        monthPrice = findViewById(R.id.monthly_price)
        privacy = findViewById(R.id.privacy_policy)
        terms = findViewById(R.id.service_of_term)

        val title = findViewById<TextView>(R.id.subscribe_title)
        TextGradient.applyGradient(title, 0x2ECEB3, 0x2497D8)
        TextGradient.applyGradient(monthlyTitle, 0x45DEC4, 0x4EBCFA)
        TextGradient.applyGradient(monthPrice, 0x45DEC4, 0x4EBCFA)

        privacy.setOnClickListener {
            AppLauncher.openWebPage(this, AppInfoProvider.getPrivacyPolicyUrl(this), getString(R.string.policy_text))
        }
        terms.setOnClickListener {
            AppLauncher.openWebPage(this, AppInfoProvider.getTermsOfServiceUrl(this), getString(R.string.terms_of_service))
        }
        findViewById<ImageView>(R.id.sub_close).setOnClickListener {
            onBackPressed()
        }

        // Until products load, tapping a plan only retries the query; the productsReady observer
        // replaces these handlers.
        monthLayout.setOnSingleClickListener {
            fetchPlans()
        }
        quarterlyLayout.setOnSingleClickListener {
            fetchPlans()
        }
        // Compares language codes only, so any Arabic-language device locale gets the Arabic
        // background.
        val language = Locale("ar").language
        if (language == Locale.getDefault().language) {
            findViewById<ImageView>(R.id.subscribe_background).setImageResource(R.mipmap.subscribe_background_ar)
        }
    }

    private fun fetchPlans() {
        // The loading indicator shown here is dismissed by the productsReady observer.
        showLoading()
        viewModel.queryProducts(this)
    }

    fun observeViewModel() {
        viewModel.monthPrice.observe(this) {
            // A null price is treated as a failed query and shows the short network-error text
            // instead.
            if (it == null) {
                monthPrice.text = getString(R.string.network_error_short)
            } else {
                monthPrice.text = SpannableStringBuilder(it).append(getString(R.string.per_month))
            }
        }
        viewModel.quarterPricePer.observe(this) {
            if (it == null) {
                quarterPricePer.text = getString(R.string.network_error_short)
            } else {
                // The suffix follows the same config flag that controls the visibility of
                // quarterPrice.
                val string = getString(
                    if (SubscribeConfig.getInstance().showPerMonthPrice()) {
                        R.string.per_month
                    } else {
                        R.string.per_quarter
                    }
                )
                quarterPricePer.text = SpannableStringBuilder(it).append(string)
            }
        }
        viewModel.quarterPrice.observe(this) {
            if (it == null) {
                quarterPrice.text = getString(R.string.network_error_short)
            } else {
                var string = getString(R.string.total, it)
                if (SubscribeConfig.getInstance().hideTotalPeriod()) {
                    // Keep only the part before the billing period suffix
                    string = string.substring(0, string.indexOf("/"))
                }
                quarterPrice.text = string
            }
        }
        viewModel.saveOff.observe(this) {
            if (it == null) {
                saveOff.text = getString(R.string.network_error_short)
            } else {
                saveOff.text = getString(R.string.save_off, it)
            }
        }
        // True means the products loaded, so both cards start a purchase; false turns them into
        // refresh buttons. Either way the loading shown by fetchPlans is dismissed.
        viewModel.productsReady.observe(this) {
            if (it) {
                findViewById<TextView>(R.id.monthly_button).text = getString(R.string.subscribe_text)
                findViewById<TextView>(R.id.quarterly_button).text = getString(R.string.subscribe_text)
                monthLayout.setOnSingleClickListener {
                    // Plan index 0 is the monthly card and 1 the quarterly card, as passed to
                    // subscribeWelComePage.
                    purchase(0)
                }
                quarterlyLayout.setOnSingleClickListener {
                    purchase(1)
                }
            } else {
                findViewById<TextView>(R.id.monthly_button).text = getString(R.string.refresh)
                findViewById<TextView>(R.id.quarterly_button).text = getString(R.string.refresh)
                monthLayout.setOnSingleClickListener {
                    fetchPlans()
                }
                quarterlyLayout.setOnSingleClickListener {
                    fetchPlans()
                }
            }
            dismissDialog()
        }

        viewModel.purchaseState.observe(this) {
            // State 0 leaves for MainActivity and closes this screen, 2 shows the disconnect
            // dialog, and any other value changes nothing here.
            when (it) {
                0 -> {
                    launchActivity(MainActivity::class.java)
                    finish()
                }

                2 -> {
                    DialogHelper.showDisconnectGoogleDialog(this)
                }
            }
        }
    }

    private fun purchase(pos: Int) {
        viewModel.subscribeWelComePage(this, pos, startType)
    }

    /**
     * Back does not return to the previous screen: it logs seconds spent here, then opens
     * MainActivity with the retention flag and the welcomeSubscribe marker before finishing.
     */
    override fun onBackPressed() {
        unnamed.Analytics.logEventWithValue(
            this, "PayStartQuarter_Back", ((System.currentTimeMillis() - startTime) / 1000).toString()
        )

        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra("payRetention", AppPrefs.getLazyInstance().shouldRetain(this))
                .putExtra("welcomeSubscribe", true)
        )

        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_subscribe)
        bindViews()
        observeViewModel()
        // Without the isFirstStart extra the screen reports "NormalStart".
        startType = if (intent.getBooleanExtra("isFirstStart", false)) {
            "FirstStart"
        } else {
            "NormalStart"
        }
        unnamed.Analytics.logEventWithValue(this, "pay_show", "2")
        unnamed.Analytics.logEventWithValue(this, "PayStart_View", startType)

        unnamed.Analytics.logAppsFlyerEvent(this, "subscribe_page")
        unnamed.LogReporter.submitIosLog("subscribe page --")
        // Starts the first product query; its result arrives through the observers registered
        // above.
        fetchPlans()
    }
}
