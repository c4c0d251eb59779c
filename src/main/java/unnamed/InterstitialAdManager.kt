/*
 * Loads and shows one interstitial ad at a time for a single ad unit, with a cap on loads kept in
 * shared preferences. The builder from builder() writes adUnitId, maxLoads and enabled straight
 * into the manager it wraps, and loadAd does nothing until those are set. loadAd starts a load
 * only when none is running and no ad is held; the load callback stores the ad or clears it. show
 * gives the held ad an InterstitialCallback, which clears the ad after dismissal or a failed show
 * and, when enabled, starts the next load.
 */
package unnamed

import android.app.Activity
import android.content.Context
import androidx.core.content.edit
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialAdManager(private val context: Context) {
    private var adUnitId: String? = null

    // Load a new ad once the shown one is dismissed.
    private var enabled: Boolean = false
    private var ad: InterstitialAd? = null
    private var loading = false

    /**
     * Stays -1 unless set, and any value of 0 or below makes shouldLoad refuse every load.
     */
    private var maxLoads = -1

    // Counts loads per ad unit and resets the count once the stored load time is outdated.
    private fun shouldLoad(): Boolean {
        // Unit IDs of four characters or fewer never load; the last four characters name the
        // preferences file, so units sharing that suffix share one count.
        if (maxLoads > 0 && adUnitId != null &&
            adUnitId!!.length > 4) {
            val sp = context.getSharedPreferences("sp_interstitial_${adUnitId!!.substring(adUnitId!!.length - 4)}", 0)
            val loadTimes = sp.getInt("loadTimes", 0)
            val loadTime = sp.getLong("loadTime", 0)
            if (loadTime < TimeUtils.now()) {
                sp.edit {
                    putInt("loadTimes", 1)
                    putLong("loadTime", System.currentTimeMillis())
                }
                return true
            }
            // With the stored time still current, loads go on while loadTimes is below maxLoads;
            // e.g. with maxLoads 15 the reset stores 1, later loads raise it to 15, and then
            // loading stops. Each accepted load also stores the current time.
            if (loadTimes < maxLoads) {
                sp.edit {
                    putInt("loadTimes", loadTimes + 1)
                    putLong("loadTime", System.currentTimeMillis())
                }
                return true
            }
        }
        return false
    }

    fun loadAd(listener: LoadListener? = null) {
        // The cap is counted only after these guards pass, so a call made while loading or while
        // holding an ad uses none of it.
        if (adUnitId != null && !loading && ad == null) {
            if (!shouldLoad()) {
                return
            }
            loading = true
            InterstitialAd.load(
                context, adUnitId!!, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        this@InterstitialAdManager.ad = ad
                        loading = false
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        this@InterstitialAdManager.ad = null
                        loading = false
                    }
                }
            )
        }
    }

    fun show(activity: Activity, callback: AdEventCallback?) {
        // Reports "ad unloaded" to the callback right away instead of waiting for a load.
        if (ad == null) {
            callback?.onAdFailed("ad unloaded")
            return
        }
        ad?.fullScreenContentCallback = InterstitialCallback(callback, this)
        ad?.show(activity)
    }

    /**
     * Each setter writes to the enclosing manager; build() returns that same instance.
     */
    inner class InterstitialAdBuilder {

        fun withAdUnitId(adsId: String): InterstitialAdBuilder {
            adUnitId = adsId
            return this
        }

        fun withMaxLoads(maxLoads: Int): InterstitialAdBuilder {
            this@InterstitialAdManager.maxLoads = maxLoads
            return this
        }

        fun withEnabled(enabled: Boolean): InterstitialAdBuilder {
            this@InterstitialAdManager.enabled = enabled
            return this
        }

        fun build(): InterstitialAdManager {
            return this@InterstitialAdManager
        }

    }


    class InterstitialCallback(private val callback: AdEventCallback?, private val manager: InterstitialAdManager): FullScreenContentCallback() {
        override fun onAdClicked() {
            callback?.onAdClicked()
        }

        override fun onAdDismissedFullScreenContent() {
            callback?.onAdDismissed()
            // Clearing the ad first lets the ad == null guard in loadAd pass for the reload.
            manager.ad = null
            if (manager.enabled) {
                manager.loadAd()
            }
        }

        override fun onAdFailedToShowFullScreenContent(err: AdError) {
            callback?.onAdFailed(err.message)
            // Unlike dismissal, this starts no reload, so another ad needs a new loadAd call.
            manager.ad = null
        }

        override fun onAdImpression() {
            callback?.onAdImpression()
        }

        override fun onAdShowedFullScreenContent() {
            callback?.onAdShowed()
        }
    }

    companion object {
        fun builder(context: Context): InterstitialAdBuilder {
            return InterstitialAdManager(context).InterstitialAdBuilder()
        }
    }

}
