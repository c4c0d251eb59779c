/*
 * Holds one lazily created instance that keeps an AppOpenAdManager and an InterstitialAdManager,
 * both built in init once AdsInitializer.initialize runs its callback. Until then both are null
 * and the load and show methods do nothing. canShow reads the showTimes and showTime values that
 * recordShow writes in the named preferences file.
 */
package unnamed

import android.app.Activity
import android.content.Context

class InterstitialController {

    private var adLoader: AppOpenAdManager? = null
    private var interstitial: InterstitialAdManager? = null

    fun init(context: Context) {
        AdsInitializer.initialize(context) {
            adLoader = AdsInitializer.getConsentForm(context)
                .withAdUnitId(AdUnitIds.banner)
                .build()

            // This interstitial is capped at 15 loads and reloads itself after each dismissal.
            interstitial = AdsInitializer.getConsentInformation(context)
                .withAdUnitId(AdUnitIds.nativeAd)
                .withMaxLoads(15)
                .withEnabled(true)
                .build()
        }
    }

    fun isCooldownOver(context: Context): Boolean {
        val installTime = AppPrefs.getInstance().getInstallTime(context)
        return installTime < TimeUtils.now()
    }

    fun canShow(context: Context, spName: String, maxShows: Int): Boolean {
        val sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE)
        val showTimes = sp.getInt("showTimes", 0)
        val showTime = sp.getLong("showTime", 0)
        // True when the stored time is earlier than TimeUtils.now() or fewer than maxShows shows
        // were counted; a file never written reads as time 0 and count 0.
        return showTime < TimeUtils.now() || showTimes < maxShows
    }

    fun recordShow(context: Context, spName: String) {
        val sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE)
        val showTimes = sp.getInt("showTimes", 0)
        val showTime = sp.getLong("showTime", 0)
        sp.edit().apply {
            // A stored time earlier than TimeUtils.now() restarts the count at 1 instead of adding
            // to it.
            if (showTime < TimeUtils.now()) {
                putInt("showTimes", 1)
            } else {
                putInt("showTimes", showTimes + 1)
            }
            putLong("showTime", System.currentTimeMillis())
        }.apply()
    }

    fun onDestroy() {
        adLoader?.loadAd()
    }

    fun loadInterstitial() {
        interstitial?.loadAd()
    }

    fun showAd(activity: Activity, ms: Long = 0, callback: AdEventCallback? = null) {
        adLoader?.showAfterLoaded(activity, ms, callback)
    }

    fun showInterstitial(activity: Activity, callback: AdEventCallback) {
        interstitial?.show(activity, callback)
    }

    companion object {
        private val instance = lazy { InterstitialController() }
        /**
         * Both accessors return the same lazily built instance.
         */
        fun getInstance() = instance.value
        fun getInstanceHolder() = instance.value
    }

}
