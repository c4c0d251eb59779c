/*
 * Holds a native ad, the view that shows it and the container holding that view, so they can be
 * released together. Registered as a lifecycle observer, it frees all three when the owner is
 * destroyed. Every other callback only runs the defaults.
 */
package com.dalnonia.googleadmob.ads

import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

class NativeAds : DefaultLifecycleObserver {

    var nativeAd: NativeAd? = null
    var adView: NativeAdView? = null
    var container: ViewGroup? = null

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        releaseAds()
    }


    /**
     * The container is emptied first, then the ad view is cleared and destroyed, and the ad itself
     * is destroyed last. Each field is nulled afterwards, so a repeated call, or a call before the
     * fields were set, skips the missing ones.
     */
    fun releaseAds() {
        container?.removeAllViews()
        container = null
        adView?.removeAllViews()
        adView?.destroy()
        adView = null
        nativeAd?.destroy()
        nativeAd = null
    }


    companion object
}
