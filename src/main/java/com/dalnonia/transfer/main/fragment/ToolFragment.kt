/*
 * Runs a tools screen whose three buttons open status saving, chat and saved statuses, plus an ad
 * area driven by subscription state. After the view is created, the buttons are wired and the
 * subscription LiveData is observed. When subscribed, the native ad is removed. Otherwise a native
 * ad is requested and an interstitial is preloaded if a feature flag allows it. A loaded ad is
 * either discarded, if the view is gone, or kept in nativeAd and bound into ad_frame. That
 * reference is released again by clearNativeAd or onDestroy.
 */
package com.dalnonia.transfer.main.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.dalnonia.transfer.ICareFoneApp
import com.dalnonia.transfer.R
import com.dalnonia.transfer.chat.ChatActivity
import com.dalnonia.transfer.status.StatusSaveActivity
import com.dalnonia.transfer.status.StatusSavedActivity
import com.dalnonia.transfer.status.dialog.SAFPermissionBottomDialog
import com.dalnonia.transfer.subs.vm.SubscriptionStateViewModel
import unnamed.Analytics
import unnamed.AdUnitIds
import unnamed.FeatureFlags
import unnamed.InterstitialController
import unnamed.StatusRepository
import unnamed.setDebouncedClickListener

class ToolFragment : Fragment() {

    private var nativeAd: NativeAd? = null

    /**
     * Resolved on first use in observeSubscriptionState, from the application's provider rather
     * than one scoped to this fragment.
     */
    private val viewModel by lazy {
        val application = ICareFoneApp.getInstance()!!
        val provider = application.createViewModelProvider()
        provider[SubscriptionStateViewModel::class.java]
    }

    private fun onNativeAdLoaded(ad: NativeAd) {
        // The ad arrives asynchronously, so the fragment may have lost its view by then. The ad is
        // destroyed instead of shown, which keeps populateNativeAd's view!! from failing.
        if (this.isDetached || this.view == null) {
            ad.destroy()
            return
        }
        // Stored before binding so that clearNativeAd and onDestroy can release it later.
        nativeAd = ad
        Analytics.logEventWithValue(context, "ToolAD_View", "")
        populateNativeAd(ad)
    }

    private fun loadNativeAd() {
        // Each call builds a fresh loader and request. Every unsubscribed emission therefore asks
        // for another ad, and populateNativeAd replaces whatever the frame showed.
        val adLoader = AdLoader.Builder(requireContext(), AdUnitIds.instance.rewardedInterstitial)
            .forNativeAd { ad -> onNativeAdLoaded(ad) }
            .withAdListener(object : AdListener() {
                override fun onAdClicked() {
                    Analytics.logEventWithValue(context, "ToolAD_Click", "")
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    "onAdFailedToLoad: $adError"
                }
            })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun clearNativeAd() {
        // Requires a live view. This holds here because the only caller is the observer bound to
        // viewLifecycleOwner.
        val rootView = this.view!!
        val adContainer: FrameLayout = rootView.findViewById(R.id.ad_frame)
        adContainer.removeAllViews()
        nativeAd?.destroy()
        nativeAd = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tools, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases an ad that is still held when the fragment itself is destroyed.
        nativeAd?.destroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolButtons(view)
        observeSubscriptionState()
    }

    private fun populateNativeAd(nativeAd: NativeAd) {
        val rootView = this.view!!
        val adFrame = rootView.findViewById<FrameLayout>(R.id.ad_frame)
        val rawAdView = layoutInflater.inflate(R.layout.ad_native_status_2, null)
        // The cast requires the root of ad_native_status_2 to be a NativeAdView.
        val adView = rawAdView as NativeAdView
        val headlineView = adView.findViewById<TextView>(R.id.ad_headline)
        val callToActionView = adView.findViewById<TextView>(R.id.ad_call_to_action)
        val bodyView = adView.findViewById<TextView>(R.id.ad_body)
        val adAppIcon = adView.findViewById<ImageView>(R.id.ad_app_icon)

        headlineView.text = nativeAd.headline
        // Registering each asset view on the NativeAdView lets the ads SDK handle clicks and
        // impressions for that asset.
        adView.headlineView = headlineView
        callToActionView.text = nativeAd.callToAction
        adView.callToActionView = callToActionView
        bodyView.text = nativeAd.body
        adView.bodyView = bodyView
        // The icon is optional. Without one, no icon view is registered and the image keeps its
        // layout default.
        nativeAd.icon?.let {
            adAppIcon.setImageDrawable(it.drawable)
            adView.iconView = adAppIcon
        }

        // Called only after all asset views are registered, so the SDK sees the complete set.
        adView.setNativeAd(nativeAd)
        // Clearing first ensures the frame holds one ad view at most.
        adFrame.removeAllViews()
        adFrame.addView(adView)
    }

    private fun setupToolButtons(view: View) {
        val button1 = view.findViewById<View>(R.id.tools_layout_1)
        button1.setDebouncedClickListener {
            val context = requireContext()
            val download = StatusRepository.instance.getStatusDirectory(context)
            // A null directory means no folder access has been granted yet, so the permission
            // dialog is shown instead of opening the screen.
            if (download == null) {
                val dialog = SAFPermissionBottomDialog()
                dialog.show(requireActivity().supportFragmentManager, null)
            } else {
                Analytics.logEventWithValue(context, "ToolStatus_Click", "")
                startActivity(Intent(context, StatusSaveActivity::class.java))
            }
        }

        val button2 = view.findViewById<View>(R.id.tools_layout_2)
        button2.setDebouncedClickListener {
            Analytics.logEventWithValue(context, "ToolChat_Click", "")
            startActivity(Intent(context, ChatActivity::class.java))
        }

        val button3 = view.findViewById<View>(R.id.tools_layout_3)
        button3.setDebouncedClickListener {
            Analytics.logEventWithValue(context, "ToolDownloaded_Click", "")
            startActivity(Intent(context, StatusSavedActivity::class.java))
        }
    }

    private fun observeSubscriptionState() {
        // The observer stops when the view is destroyed. The !! requires the LiveData to never
        // emit null.
        viewModel.subscribedState.observe(viewLifecycleOwner) { isSubscribed ->
            if (isSubscribed!!) {
                clearNativeAd()
            } else {
                loadNativeAd()
                showInterstitialIfAllowed()
            }
        }
    }

    private fun showInterstitialIfAllowed() {
        val featureFlags = FeatureFlags.instance
        val context = requireContext()
        // The interstitial is only loaded here, not shown, and only when the flag is enabled for
        // this context.
        if (featureFlags.isEnabled(context)) {
            val controller = InterstitialController.getInstance()
            controller.loadInterstitial()
        }
    }
}
