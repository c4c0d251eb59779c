/*
 * Home screen that hosts a transfer page and a tools page in a ViewPager2 with custom tab views,
 * plus a subscribe icon and a first-run policy dialog. onCreate runs, in this order,
 * retention-intent handling, view setup, the policy check, a version check and a view event. The
 * subscribe icon and openSubscribeFromBanner both open SubscribeIosActivity through one shared
 * launcher, and a canceled result from it may trigger retention. tabIndex is written by the
 * page-change callback and decides which analytics event and entry key the icon sends. A second
 * back press within two seconds ends the process.
 */
package com.dalnonia.transfer.main

import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.ICareFoneApp
import com.dalnonia.transfer.R
import com.dalnonia.transfer.main.fragment.MainPageAdapter
import com.dalnonia.transfer.mine.MineActivity
import com.dalnonia.transfer.subs.SubscribeIosActivity
import com.dalnonia.transfer.subs.vm.SubscriptionStateViewModel
import unnamed.AppInfoProvider
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.PlatformType
import unnamed.RetentionManager
import unnamed.SpanTextHelper
import unnamed.VersionCheck
import kotlin.system.exitProcess

class MainActivity : BaseActivity() {
    /** subscribe view model*/
    val subscriptionViewModel: SubscriptionStateViewModel by lazy {
        // Fetched from the application-level provider on first access; the !! throws if
        // getInstance returns null.
        ICareFoneApp.getInstance()!!.createViewModelProvider().get(SubscriptionStateViewModel::class.java)
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED. Only a RESULT_CANCELED result is handled, and retention shows only
     * when AppPrefs.shouldRetain allows it; any other result code is ignored.
     */
    private val subscribeLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_CANCELED) {
                if (AppPrefs.instance.shouldRetain(this)) {
                    RetentionManager.instance.show(this)
                }
            }
        }

    /**
     * Starts at 0, so the first back press always falls outside the two-second window.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Position of the selected page: 0 is the transfer page and 1 is the tools page.
     */
    private var tabIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        handleRetentionIntent()
        setupViews()
        showPolicyDialog()
        VersionCheck.checkVersion(this, false)
        Analytics.logFunctionEvent(this, PlatformType.Home, "_View", "Splash")
    }

    /**
     * Shown only while AppPrefs.getPolicy returns 0. Agreeing stores the choice through
     * setPolicyAllowed, so later launches skip the dialog; disagreeing finishes the activity and
     * stores nothing.
     */
    fun showPolicyDialog() {
        if (AppPrefs.instance.getPolicy(this) == 0) {
            val contentView = View.inflate(this, R.layout.dialog_policy, null)
            // Built non-cancelable, so the two buttons are the only way to close it.
            val dialog: BaseDialog = BaseDialog.Builder(this).setView(contentView).setCancelable(false).build()
            val contentTv = contentView.findViewById<TextView>(R.id.tv_policy_content)
            val text: String = getString(R.string.policy_content)
            val privacyPolicyStr = getString(R.string.policy_text)
            val userAgreementStr = getString(R.string.user_agreement)
            val privacyPolicySpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    AppLauncher.openWeb(
                        this@MainActivity,
                        AppInfoProvider.privacyUrl(this@MainActivity),
                        privacyPolicyStr
                    )
                }
            }
            val userAgreementSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    AppLauncher.openWeb(
                        this@MainActivity,
                        AppInfoProvider.agreementUrl(this@MainActivity),
                        userAgreementStr
                    )
                }
            }
            // The link strings and their spans are passed in the same order, privacy policy first;
            // contentTv!! throws if the layout lacks that view.
            SpanTextHelper.setSpanText(
                this, text, arrayOf(privacyPolicyStr, userAgreementStr),
                arrayOf(privacyPolicySpan, userAgreementSpan), contentTv!!
            )
            contentView.findViewById<View>(R.id.tv_policy_disagree)
                .setOnClickListener { view: View? ->
                    dialog.dismiss()
                    finish()
                }
            contentView.findViewById<View>(R.id.tv_policy_agree).setOnClickListener { view: View? ->
                AppPrefs.instance.setPolicyAllowed(this)
                dialog.dismiss()
            }
            dialog.setCancelable(false)
            dialog.showDialog()
        }
    }

    /**
     * Acts only when the launching intent carries payRetention=true; welcomeSubscribe defaults to
     * false when it is absent.
     */
    fun handleRetentionIntent() {
        if (intent.getBooleanExtra("payRetention", false)) {
            val welcomeSubscribe = intent.getBooleanExtra("welcomeSubscribe", false)
            RetentionManager.instance.handleRetention(this, welcomeSubscribe)
        }
    }

    fun setupViews() {
        val mineBtnV = findViewById<ImageView>(R.id.main_mine_btn)
        mineBtnV.setOnClickListener { launchActivity(MineActivity::class.java) }

        val subIconV = findViewById<ImageView>(R.id.main_sub_icon)
        subIconV.setOnClickListener {
            val arguments: MutableMap<String, String> = LinkedHashMap()
            // On page 0 this logs a HomePremium click and sends Homeicon; on any other page it
            // logs ToolPremium_Click and sends Tool.
            if (tabIndex == 0) {
                Analytics.logFunctionEvent(this, PlatformType.HomePremium, "_Click", "")
                arguments["eventKey_enter"] = "Homeicon"
            } else {
                Analytics.logEvent(this, "ToolPremium_Click")
                arguments["eventKey_enter"] = "Tool"
            }
            SubscribeIosActivity.start(this, subscribeLauncher, arguments)
        }
        val viewPager = findViewById<ViewPager2>(R.id.view_page)
        viewPager.adapter = MainPageAdapter(this)
        // Both tab views come from one layout and differ only in icon and label; inflating with a
        // null parent leaves sizing to the TabLayout.
        val toolBarView1 = LayoutInflater.from(this).inflate(R.layout.item_main_toolbar, null)
        val toolbarImage1 = toolBarView1.findViewById<ImageView>(R.id.toolbar_image)
        toolbarImage1.setImageResource(R.drawable.tab_icon_transfer)
        val toolBarText1 = toolBarView1.findViewById<TextView>(R.id.toolbar_text)
        toolBarText1.text = getString(R.string.step_transfer_text)
        val toolBarView2 = LayoutInflater.from(this).inflate(R.layout.item_main_toolbar, null)
        val toolbarImage2 = toolBarView2.findViewById<ImageView>(R.id.toolbar_image)
        toolbarImage2.setImageResource(R.drawable.tab_icon_tools)
        val toolBarText2 = toolBarView2.findViewById<TextView>(R.id.toolbar_text)
        toolBarText2.text = getString(R.string.main_toolbar_tools)
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        // Position 0 gets the transfer view, and every other position gets the tools view.
        TabLayoutMediator(tabLayout, viewPager) { tab: TabLayout.Tab, position: Int ->
            if (position == 0) {
                tab.customView = toolBarView1
            } else {
                tab.customView = toolBarView2
            }
        }.attach()
        // Posted so the height is read after the tab view has been laid out, since an unmeasured
        // view reports 0. The TabLayout is then resized to the first tab view's height.
        tabLayout.post {
            val params = tabLayout.layoutParams
            params.height = toolBarView1.height
            tabLayout.layoutParams = params
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Records the position for the subscribe icon and restyles every tab. Only the tab at
            // the selected position gets a selected icon and the first color; all others are
            // deselected and get the second color. Tool_View is logged only for position 1.
            override fun onPageSelected(position: Int) {
                tabIndex = position
                if (position == 1) {
                    Analytics.logEvent(this@MainActivity, "Tool_View")
                }
                val tabCount = tabLayout.tabCount
                for (i in 0 until tabCount) {
                    val tabAt = tabLayout.getTabAt(i)
                    if (tabAt != null) {
                        if (tabAt.position == position) {
                            tabAt.customView?.findViewById<ImageView>(R.id.toolbar_image)?.isSelected = true
                            tabAt.customView?.findViewById<TextView>(R.id.toolbar_text)
                                ?.setTextColor(0xff46a8e0.toInt())
                        } else {
                            tabAt.customView?.findViewById<ImageView>(R.id.toolbar_image)?.isSelected = false
                            tabAt.customView?.findViewById<TextView>(R.id.toolbar_text)
                                ?.setTextColor(0xff070f29.toInt())
                        }
                    }
                }
            }
        })
        // Swiping is disabled, so pages change only through tab taps.
        viewPager.isUserInputEnabled = false
        // Hides the subscribe icon once subscribed and shows it otherwise; the !! throws if the
        // LiveData ever holds null.
        subscriptionViewModel.subscribedState.observe(this) {
            if (it!!) {
                subIconV.visibility = View.GONE
            } else {
                subIconV.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Unlike the icon path, this adds a function entry with the Home function name and always
     * sends the Home entry key, whatever tab is selected.
     */
    fun openSubscribeFromBanner() {
        val arguments: MutableMap<String, String> = LinkedHashMap()
        val platformType = PlatformType.Home
        arguments["function"] = platformType.functionName
        arguments["eventKey_enter"] = "Home"
        SubscribeIosActivity.start(this, subscribeLauncher, arguments)
        Analytics.logFunctionEvent(
            this,
            PlatformType.Home,
            "Banner_Click",
            "Pay"
        )
    }

    /**
     * Example: a press at 10000 ms only shows the toast and records the time. A second press at
     * 11500 ms is 1500 ≤ 2000 apart, so super runs and the process is killed. A second press at
     * 12500 ms would instead show the toast again and restart the window.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val currentTimeMillis = System.currentTimeMillis()
        if (currentTimeMillis - lastBackPressTime <= 2000) {
            super.onBackPressed()
            Process.killProcess(Process.myPid())
            exitProcess(1)
        } else {
            showToastMessage(getString(R.string.click_to_exit))
            lastBackPressTime = currentTimeMillis
        }
    }
}
