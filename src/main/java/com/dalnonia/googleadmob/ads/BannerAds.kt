/*
 * Ties the AdView stored in adView to an observed lifecycle by resuming it on resume, pausing it
 * on pause and destroying it on destroy. adView must be set before those events arrive, or they do
 * nothing. The create, start and stop callbacks only run the defaults.
 */
package com.dalnonia.googleadmob.ads

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdView

class BannerAds : DefaultLifecycleObserver {

    var adView: AdView? = null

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
        adView?.resume()
    }

    override fun onPause(owner: LifecycleOwner) {
        adView?.pause()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        adView?.destroy()
    }


    companion object
}
