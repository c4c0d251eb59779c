/*
 * Holds at most one app-open ad loaded through Google Mobile Ads, and treats it as usable for four
 * hours after it loads. The Builder must set the ad unit id first, because loadAd does nothing
 * without one. loadAd fills ad and loadTime from the load callback. showAd attaches full-screen
 * callbacks, forwards their events to an AdEventCallback, and drops the ad once it is dismissed or
 * fails to show, so the next loadAd can run. showAfterLoaded can wait for a load that is still
 * running before it shows.
 */
package unnamed

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppOpenAdManager(private val context: Context) {
    private var ad : AppOpenAd? = null
    /**
     * Set only while a load is running; it stops loadAd from starting an overlapping load and is
     * the flag showAfterLoaded polls.
     */
    private var isLoading = false
    private var loadTime:Long = 0
    private var adUnitId : String? =null

    fun isAdAvailable() : Boolean {
        return ad != null && isLoadedWithin(4)
    }

    fun loadAd(callback: LoadCallback? = null) {
        // Returns silently when no unit id was set, a load is already running, or a fresh ad is
        // already held.
        if (this.adUnitId == null || isLoading   || isAdAvailable())return

        isLoading = true
        val request = AdRequest.Builder().build()

        AppOpenAd.load(
            context, this.adUnitId!!, request,AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    this@AppOpenAdManager.ad = ad
                    // This is the time isLoadedWithin measures against, so the ad expires four
                    // hours after this moment.
                    loadTime = Date().time
                    isLoading = false


                }


                override fun onAdFailedToLoad(loadAdError: LoadAdError) {

                    this@AppOpenAdManager.ad=null

                    isLoading = false



                }

            }
        )

    }

    fun showAd(activity: Activity, callBack: AdEventCallback?){

        if (!isAdAvailable()){
            callBack?.onAdFailed("ad unloaded")
            return
        }

        ad?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                callBack?.onAdDismissed()
                // Clearing ad makes isAdAvailable false, so the next loadAd call can fetch a new
                // one.
                ad = null
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                callBack?.onAdFailed(adError.message)
                ad = null
            }

            override fun onAdShowedFullScreenContent() {
                callBack?.onAdShowed()
            }

            override fun onAdImpression() {
                callBack?.onAdImpression()
            }

            override fun onAdClicked() {
                callBack?.onAdClicked()
            }
        }

        ad?.show(activity)



    }

    fun showAfterLoaded(activity: Activity, timeout:Long, callBack: AdEventCallback?){


        // For example, with timeout 2000 and a load running, the loop waits at most four 500 ms
        // steps. It then calls showAd, which reports "ad unloaded" if nothing arrived. A timeout
        // of 0, or no running load, shows at once.
        if (timeout != 0L && isLoading){
            val scope = CoroutineScope(Dispatchers.Default)
            scope.launch {

                // Poll every 500 ms until loading ends or the timeout is reached
                var ms = 0L
                while (isLoading && ms < timeout){
                    delay(500)
                    ms += 500

                }
                // The ad is shown from the main dispatcher rather than the background polling
                // thread.
                withContext(Dispatchers.Main) {
                    showAd(activity, callBack)
                }

            }
        }else showAd(activity,callBack)



    }

    private fun isLoadedWithin(hours: Long): Boolean {
        // For four hours the limit is 4 * 60 * 60 * 1000 = 14,400,000 ms since loadTime.
        return (Date().time - loadTime) < hours * 60 * 60 * 1000
    }

    /**
     * Declared inner so that withAdUnitId writes the outer manager's adUnitId; build returns that
     * same manager.
     */
    inner class Builder{
        fun withAdUnitId(adsId: String): Builder {
            adUnitId = adsId
            return this
        }
        fun build() = this@AppOpenAdManager
    }

    companion object{
        fun builder(context: Context) = AppOpenAdManager(context).Builder()
    }
}
