// Stand-in for the Mobile Ads SDK's native ads (see ../Ads.kt): a placeholder ad with a headline,
// a body, a call to action and a plain square icon.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAd internal constructor(context: Context) {
    val headline: String = "Test Ad"
    val body: String = "A placeholder native ad."
    val callToAction: String = "Open"
    val icon: Image? = Image(ColorDrawable(Color.rgb(255, 160, 0)))
    var isDestroyed = false
        private set

    fun destroy() {
        isDestroyed = true
    }

    class Image(val drawable: Drawable)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}

open class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    private var ad: NativeAd? = null
    val nativeAd: NativeAd? get() = ad

    fun setNativeAd(ad: NativeAd) {
        this.ad = ad
    }

    fun destroy() {
        ad = null
    }
}
