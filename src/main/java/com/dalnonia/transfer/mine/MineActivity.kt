/*
 * Settings-style screen that connects each row of the act_mine layout to a click handler, which
 * opens another activity, opens a web page, checks for updates or starts the subscription screen.
 * onCreate sets the content view before initViews looks up views, so initViews must run after
 * setContentView. subscribeBtn is assigned in initViews and read in onResume, where a background
 * premium check switches to the main thread before changing the button's visibility. A cancelled
 * subscription result can show a retention dialog, depending on stored preferences.
 */
package com.dalnonia.transfer.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.subs.SubscribeIosActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.LinkedHashMap
import unnamed.AppInfoProvider
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.PlatformType
import unnamed.PremiumStatusRepository
import unnamed.RetentionManager
import unnamed.VersionCheck

class MineActivity : BaseActivity() {

    private lateinit var subscribeBtn: RelativeLayout
    /**
     * Registered as a property initializer so registration happens during construction, before the
     * activity is started, as the activity-result API requires; each result is passed to
     * onSubscribeResult.
     */
    private val subscribeResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        onSubscribeResult(it)
    }

    private fun onBackClick(v: View) {
        onBackPressed()
    }

    private fun onAboutClick(v: View) {
        startActivity(Intent(this, AboutActivity::class.java))
    }

    private fun onHelpClick(v: View) {
        AppLauncher.openUrl(this, "https://www.vendor.example/faq/whatsapp-transfer-on-phone.html", getString(R.string.help))
    }

    private fun onFeedbackClick(v: View) {
        startActivity(Intent(this, FeedbackActivity::class.java))
    }

    private fun onPrivacyPolicyClick(v: View) {
        AppLauncher.openUrl(this, AppInfoProvider.getPolicyUrl(this), getString(R.string.policy_text))
    }

    private fun onTermsClick(v: View) {
        AppLauncher.openUrl(this, AppInfoProvider.getTermsUrl(this), getString(R.string.terms_of_service))
    }

    private fun onCheckUpdateClick(v: View) {
        VersionCheck.checkVersion(this, true)
    }

    private fun onSubscribeClick(v: View) {
        // Logs the click, then opens the subscription screen with an insertion-ordered map that
        // names this screen as the entry point.
        Analytics.logFunctionEvent(this, PlatformType.MinePremium, "_Click", "")
        SubscribeIosActivity.start(this, subscribeResultLauncher, LinkedHashMap<String, String>().apply {
            put("function", PlatformType.Mine.value)
            put("eventKey_enter", "Mine")
        })
    }

    // Subscription screen was cancelled: show the follow-up dialog if the prefs allow it
    private fun onSubscribeResult(result: ActivityResult) {
        // Only a cancelled result is handled here; any other result code leaves the screen as it
        // is, and onResume refreshes the button when the screen returns.
        if (result.resultCode == Activity.RESULT_CANCELED) {
            if (AppPrefs.instance.shouldRetain(this)) {
                RetentionManager.instance.show(this)
            }
        }
    }

    fun initViews() {
        findViewById<ImageButton>(R.id.mine_back_ib).setOnClickListener(this::onBackClick)
        findViewById<LinearLayout>(R.id.ll_about).setOnClickListener(this::onAboutClick)
        findViewById<LinearLayout>(R.id.ll_help).setOnClickListener(this::onHelpClick)
        findViewById<LinearLayout>(R.id.ll_feedback).setOnClickListener(this::onFeedbackClick)
        findViewById<LinearLayout>(R.id.ll_privacy_policy).setOnClickListener(this::onPrivacyPolicyClick)
        findViewById<LinearLayout>(R.id.ll_terms_of_service).setOnClickListener(this::onTermsClick)

        findViewById<LinearLayout>(R.id.ll_check_update).setOnClickListener(this::onCheckUpdateClick)
        // The red dot reflects VersionCheck.updateAvailable only when the views are set up;
        // onResume does not refresh it.
        findViewById<View>(R.id.mine_update_red).setVisibility(if (VersionCheck.updateAvailable) View.VISIBLE else View.GONE)

        // Kept as a field because onResume changes its visibility after each premium check.
        subscribeBtn = findViewById(R.id.premium_layout)
        subscribeBtn.setOnClickListener { onSubscribeClick(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_mine)

        initViews()
    }

    override fun onResume() {
        super.onResume()

        // The premium lookup runs on Dispatchers.Default so it does not block the UI thread, and
        // view changes must happen on Main, hence the withContext switch; lifecycleScope cancels
        // the work if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Default) {
            val isPremium = PremiumStatusRepository.instance.isPremium(this@MineActivity)
            withContext(Dispatchers.Main) {
                if (isPremium) {
                    subscribeBtn.visibility = View.GONE
                } else {
                    subscribeBtn.visibility = View.VISIBLE
                }
            }
        }
    }
}
