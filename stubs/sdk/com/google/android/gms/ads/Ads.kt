// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no
// registry serves. Only the members the app calls. Every load succeeds with a plain placeholder
// ad, answered on the main thread as the SDK does; full-screen ads show as a plain full-screen
// window with a Close button, calling showed, impression and, on Close, dismissed.
package com.google.android.gms.ads

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "AdError(code=$code, message=$message, domain=$domain)"
}

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

class AdRequest private constructor() {
    class Builder {
        fun setHttpTimeoutMillis(millis: Int) = this
        fun build() = AdRequest()
    }
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var ids: List<String> = emptyList()
        fun setTestDeviceIds(ids: List<String>) = apply { this.ids = ids }
        fun build() = RequestConfiguration(ids)
    }
}

object MobileAds {
    var requestConfiguration = RequestConfiguration.Builder().build()
        private set
    var isInitialized = false
        private set

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        isInitialized = true
        main { listener.onInitializationComplete(InitializationStatus()) }
    }

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }
}

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

abstract class AdListener {
    open fun onAdClicked() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
}

/** A banner; the app only forwards its lifecycle to it. */
class AdView(context: Context) : TextView(context) {
    init {
        text = "Ad"
        setBackgroundColor(Color.LTGRAY)
    }
    fun resume() {}
    fun pause() {}
    fun destroy() {}
}

internal fun main(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** The window every full-screen placeholder ad shows in. */
internal fun showFullScreen(activity: Activity, label: String, callback: FullScreenContentCallback?, onClose: () -> Unit = {}) {
    if (activity.isFinishing || activity.isDestroyed) {
        callback?.onAdFailedToShowFullScreenContent(AdError(1, "activity is gone", "com.google.android.gms.ads"))
        return
    }
    val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val layout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.DKGRAY)
    }
    layout.addView(TextView(activity).apply {
        text = label
        textSize = 28f
        setTextColor(Color.WHITE)
        setOnClickListener { callback?.onAdClicked() }
    })
    layout.addView(Button(activity).apply {
        text = "Close"
        setOnClickListener { dialog.dismiss() }
    })
    dialog.setContentView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    dialog.setCancelable(false)
    dialog.setOnDismissListener {
        onClose()
        callback?.onAdDismissedFullScreenContent()
    }
    dialog.show()
    callback?.onAdShowedFullScreenContent()
    callback?.onAdImpression()
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(item: com.google.android.gms.ads.rewarded.RewardItem)
}

/** Loads native ads: each load hands one placeholder NativeAd to the listener. */
class AdLoader private constructor(
    private val context: Context,
    private val listener: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    fun loadAd(request: AdRequest) = main {
        listener?.onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd(context))
        adListener?.onAdLoaded()
    }

    class Builder(private val context: Context, private val adUnitId: String) {
        private var listener: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null
        fun forNativeAd(listener: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener) = apply { this.listener = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun build() = AdLoader(context, listener, adListener)
    }
}
