/*
 * Provides a base screen for browsing statuses: a ViewPager2 with tabs, a pull-to-refresh
 * container, a selection mode and a native ad slot. Subclasses supply the layout, the status view
 * model and the ad unit. onCreate inflates the layout, then finds views, binds clicks, sets up the
 * tabs and refresh, and finally starts observing LiveData. Selection count, progress and
 * subscription state drive the header, the tab state and whether an ad is loaded or cleared. The
 * loaded ad and its view are kept in fields until clearAd destroys them.
 */
package com.dalnonia.transfer.status

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.ICareFoneApp
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.detail.dialog.DoingDialog
import com.dalnonia.transfer.status.vm.AbstractStatusShareViewModel
import com.dalnonia.transfer.subs.vm.SubscriptionStateViewModel
import unnamed.Analytics
import unnamed.SubRepository

abstract class AbstractStatusActivity : BaseActivity() {
    /**
     * Holds the ad being shown so that clearAd and onDestroy can release it.
     */
    private var nativeAd: NativeAd? = null
    private var nativeAdView: NativeAdView? = null

    protected abstract fun getLayoutId(): Int
    protected abstract val statusViewModel: AbstractStatusShareViewModel
    protected abstract val adUnitId: String

    protected lateinit var viewPager: ViewPager2
    protected lateinit var tabLayout: TabLayout
    protected lateinit var adapter: FragmentStateAdapter
    protected lateinit var swipeLayout: SwipeRefreshLayout
    protected lateinit var backIcon: ImageView
    protected lateinit var selectText: TextView
    protected lateinit var titleView: TextView
    protected lateinit var subscribeButton: ImageView

    /**
     * Set when a pull-to-refresh starts a reload, and cleared when allChecked next emits.
     */
    var refreshPending = false
    /**
     * Created lazily from the application instance's view model provider, so the first access
     * happens in observeViewModel.
     */
    protected val subscriptionViewModel: SubscriptionStateViewModel by lazy {
        ICareFoneApp.getInstance()!!.createViewModelProvider()
            .get(SubscriptionStateViewModel::class.java)
    }

    /**
     * Maps a pager position to a tab label: 1, 2 and 3 get their own labels, and any other
     * position, 0 included, gets the "all" label.
     */
    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        tab.setText(
            when (position) {
                1 -> getString(R.string.photo)
                2 -> getString(R.string.video)
                3 -> getString(R.string.audio)
                else -> getString(R.string.status_all)
            }
        )
    }

    /**
     * A selected count of exactly 1 is read as selection mode, so the spinner is stopped and
     * nothing reloads; null or any other count reloads through initialize.
     */
    private fun onRefreshRequested() {
        val count = statusViewModel.selectedCount.value
        if (count == null || count != 1) {
            refreshPending = true
            statusViewModel.initialize(this)
        } else {
            swipeLayout.isRefreshing = false
        }
    }

    private fun loadNativeAd() {
        // The analytics event names depend on whether the concrete screen is StatusSaveActivity.
        val isDownloaded = this is StatusSaveActivity
        val builder = AdLoader.Builder(this, adUnitId)
            .forNativeAd {
                onNativeAdLoaded(isDownloaded, it)
            }
            .withAdListener(object : AdListener() {
                override fun onAdClicked() {
                    if (isDownloaded) {
                        Analytics.logEvent(
                            ICareFoneApp.getInstance()!!,
                            "StatusAD_Click"
                        )
                    } else {
                        Analytics.logEvent(ICareFoneApp.getInstance()!!, "DownloadedAD_Click")
                    }
                }

                // Load failures are ignored, so the ad frame stays as it was.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                }
            })
        val adLoader = builder.build()
        // Loading is asynchronous; the result reaches showNativeAd through forNativeAd, possibly
        // after the activity is gone.
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Logs a view event chosen by isDownloaded, then hands the ad to showNativeAd for display.
     */
    private fun onNativeAdLoaded(isDownloaded: Boolean, it: NativeAd) {
        if (isDownloaded) {
            Analytics.logEvent(ICareFoneApp.getInstance()!!, "StatusAD_View")
        } else {
            Analytics.logEvent(ICareFoneApp.getInstance()!!, "DownloadedAD_View")
        }
        showNativeAd(it)
    }

    /**
     * Open so that subclasses can add listeners; it runs after findViews, because it uses the
     * lateinit views.
     */
    open fun bindClickListeners() {
        backIcon.setOnClickListener { onBackClicked(it) }
        selectText.setOnClickListener { onSelectAllClicked(it) }
    }

    /**
     * When the selected count is 1, back leaves selection mode by setting the count to 0; in every
     * other case, null included, it performs a normal back.
     */
    private fun onBackClicked(view: View) {
        val count = statusViewModel.selectedCount.value
        if (count == null || count != 1) {
            onBackPressed()
        } else {
            statusViewModel.updateSelectedCount(0)
        }
    }

    private fun onSelectAllClicked(view: View) {
        statusViewModel.updateEnabled()
    }

    /**
     * Empties the frame and destroys both the view and the ad, then nulls the fields so that a
     * repeated call is a no-op on them. It is called both on subscription and in onDestroy.
     */
    private fun clearAd() {
        findViewById<FrameLayout>(R.id.ad_frame).removeAllViews()
        nativeAdView?.removeAllViews()
        nativeAdView?.destroy()
        nativeAd?.destroy()
        nativeAd = null
        nativeAdView = null
    }

    private fun showNativeAd(nativeAd: NativeAd) {
        // An ad that arrives after the activity is destroyed is destroyed at once instead of being
        // attached to a dead window.
        if (isDestroyed) {
            nativeAd.destroy()
            return
        }
        this.nativeAd = nativeAd
        val adFrame = findViewById<FrameLayout>(R.id.ad_frame)
        // Inflated without a parent; it is attached to adFrame below, once all asset views are
        // registered.
        val adView = layoutInflater.inflate(R.layout.ad_native_status_1, null) as NativeAdView
        nativeAdView = adView
        val adHeadline = adView.findViewById<TextView>(R.id.ad_headline)
        val adCallToAction = adView.findViewById<TextView>(R.id.ad_call_to_action)
        val adBody = adView.findViewById<TextView>(R.id.ad_body)
        val appIcon = adView.findViewById<ImageView>(R.id.ad_app_icon)

        adHeadline.text = nativeAd.headline
        adView.headlineView = adHeadline
        adCallToAction.text = nativeAd.callToAction
        adView.callToActionView = adCallToAction
        adBody.text = nativeAd.body
        adView.bodyView = adBody
        // The icon is optional, so iconView is registered only when the ad provides one.
        nativeAd.icon?.let {
            appIcon.setImageDrawable(it.drawable)
            adView.iconView = appIcon
        }
        // setNativeAd is called after the asset views are assigned, so the SDK can track them.
        adView.setNativeAd(nativeAd)

        adFrame.removeAllViews()
        adFrame.addView(adView)
    }

    /**
     * Every ID must exist in the subclass's layout; a missing one leaves a lateinit field null and
     * makes findViewById fail here.
     */
    protected open fun findViews() {
        backIcon = findViewById(R.id.back)
        titleView = findViewById(R.id.title)
        selectText = findViewById(R.id.select_text)
        subscribeButton = findViewById(R.id.subscribe)
        viewPager = findViewById(R.id.pager)
        tabLayout = findViewById(R.id.status_tab_layout)
        swipeLayout = findViewById(R.id.swipe_container)
    }

    private fun initViews() {
        findViews()
        bindClickListeners()
        setupTabsAndRefresh()
    }

    open fun setupTabsAndRefresh() {
        setupHeader()
        // The mediator creates a tab for each adapter page, so the adapter must be set on
        // viewPager before this runs.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            configureTab(tab, position)
        }.attach()
        swipeLayout.setOnRefreshListener { onRefreshRequested() }
    }

    open fun observeViewModel() {
        statusViewModel.allChecked.observe(this) { isChecked ->
            swipeLayout.isRefreshing = false
            refreshPending = false
        }
        // The selected count is passed straight to updateMode as its mode: 0 means normal
        // browsing, and any other value means selection mode.
        statusViewModel.selectedCount.observe(this, ::updateMode)
        statusViewModel.progress.observe(this) {
            if (it >= 0) {
                titleView.text = getString(R.string.selected, it)
                selectText.text = getString(R.string.select_all)
            } else {
                // A set sign bit marks "all selected"; clearing it leaves the count
                titleView.text = getString(R.string.selected, it xor Int.MIN_VALUE)
                selectText.text = getString(R.string.unselect_all)
            }
        }
        subscriptionViewModel.subscribedState.observe(this) {
            // Subscribing hides the subscribe button and releases any ad; otherwise an ad load is
            // started on each false emission.
            if (it) {
                subscribeButton.visibility = View.GONE
                clearAd()
            } else {
                subscribeButton.visibility = View.VISIBLE
                loadNativeAd()
            }
        }
    }

    open fun updateMode(mode: Int) {
        if (mode == 0) {
            backIcon.setImageResource(R.mipmap.black_arrow)
            selectText.visibility = View.GONE
            // The subscribe button is shown again only for users who are not subscribed, which
            // matches the subscription observer.
            if (!SubRepository.isSubscribed) {
                subscribeButton.visibility = View.VISIBLE
            }
            swipeLayout.isEnabled = true
            viewPager.isUserInputEnabled = true
            // The arguments are the normal and the selected tab text colours; only the normal
            // colour differs between the two modes.
            tabLayout.setTabTextColors(-9732973, -16314583)
            for (i in 0 until tabLayout.tabCount) {
                val t = tabLayout.getTabAt(i)
                tabLayout.getChildAt(i)
                t?.view?.isEnabled = true
            }
        } else {
            // Entering selection mode resets the title to zero selected and locks paging, swiping
            // and tab clicks, so the selection stays on one page.
            backIcon.setImageResource(R.mipmap.status_detail_close_black)
            titleView.text = getString(R.string.selected, 0)
            selectText.text = getString(R.string.select_all)
            selectText.visibility = View.VISIBLE
            subscribeButton.visibility = View.GONE
            swipeLayout.isEnabled = false
            viewPager.isUserInputEnabled = false
            tabLayout.setTabTextColors(-3881788, -16314583)
            for (i in 0 until tabLayout.tabCount) {
                val t = tabLayout.getTabAt(i)
                t?.view?.isEnabled = false
            }
        }
    }

    protected var doingDialog: DoingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must come before initViews, because findViews looks up views in this
        // layout.
        setContentView(getLayoutId())
        initViews()
        // Observers are registered last, since their callbacks write to the views that initViews
        // has assigned.
        observeViewModel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ad resources; showNativeAd's isDestroyed check covers loads that finish
        // after this.
        clearAd()
    }

    /**
     * A hook run at the start of setupTabsAndRefresh; it does nothing unless overridden.
     */
    open fun setupHeader() {}
}
