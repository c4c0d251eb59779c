package unnamed

import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

/**
 * AdsInitializer is a utility object that provides methods to initialize the Google Mobile Ads SDK.
 */
object AdsInitializer {

    /**
     * Initializes the Google Mobile Ads SDK.
     * @param context The application context.
     * @param testDeviceIds The list of device IDs to enable ad requests in test mode.
     * @param initFinish The callback to be called when the initialization is finished.
     */
    fun initialize(context: Context, testDeviceIds: List<String>? = null, initFinish:(() -> Unit)) {
            // The callback runs when the SDK reports completion, which may be after the
            // test-device setup below.
            MobileAds.initialize(context) { initFinish() }
            if (testDeviceIds != null) {
                // This is applied only for a non-null list. Null keeps the existing request
                // configuration.
                MobileAds.setRequestConfiguration(
                    RequestConfiguration
                        .Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build()
                )
            }
    }

    /**
     * The JvmName sets the name Java sees. This returns an InterstitialAdManager builder.
     */
    @JvmName("getConsentInformation1")
    fun getConsentInformation(context: Context): InterstitialAdManager.InterstitialAdBuilder {
        return InterstitialAdManager.builder(context)

    }

    /**
     * The JvmName sets the name Java sees. This returns an AppOpenAdManager builder.
     */
    @JvmName("getConsentForm1")
    fun getConsentForm(context: Context): AppOpenAdManager.Builder {
        return AppOpenAdManager.builder(context)

    }


}
