/*
 * Picks an ad unit ID string for each ad format, choosing between two fixed sets by the
 * AppConfig2.TEST flag. Each ID is computed once when the object is first initialized. The
 * lower-case properties and the two getter functions return the same strings as the upper-case
 * constants.
 */
package unnamed

object AdUnitIds {
    /**
     * Each val below reads this while the object initializes, so changing TEST afterwards leaves
     * every ID as it was first computed.
     */
    private fun isTest(): Boolean = AppConfig2.TEST

    val BANNER: String = if (isTest()) {
        "ca-app-pub-3940256099942544/9257395921"
    } else {
        "YOUR_BANNER_AD_UNIT_ID"
    }

    /**
     * In test mode INTERSTITIAL, APP_OPEN, REWARDED_VIDEO and REWARDED_INTERSTITIAL resolve to one
     * identical string, and ADAPTIVE_BANNER and SPLASH share another.
     */
    val INTERSTITIAL: String = if (isTest()) {
        "ca-app-pub-3940256099942544/2247696110"
    } else {
        "YOUR_INTERSTITIAL_AD_UNIT_ID"
    }

    val APP_OPEN: String = if (isTest()) {
        "ca-app-pub-3940256099942544/2247696110"
    } else {
        "YOUR_APP_OPEN_AD_UNIT_ID"
    }

    val REWARDED_VIDEO: String = if (isTest()) {
        "ca-app-pub-3940256099942544/2247696110"
    } else {
        "YOUR_REWARDED_VIDEO_AD_UNIT_ID"
    }

    val REWARDED_INTERSTITIAL: String = if (isTest()) {
        "ca-app-pub-3940256099942544/2247696110"
    } else {
        "YOUR_REWARDED_INTERSTITIAL_AD_UNIT_ID"
    }

    val NATIVE: String = if (isTest()) {
        "ca-app-pub-3940256099942544/1033173712"
    } else {
        "YOUR_NATIVE_AD_UNIT_ID"
    }

    val ADAPTIVE_BANNER: String = if (isTest()) {
        "ca-app-pub-3940256099942544/5224354917"
    } else {
        "YOUR_ADAPTIVE_BANNER_AD_UNIT_ID"
    }

    val SPLASH: String = if (isTest()) {
        "ca-app-pub-3940256099942544/5224354917"
    } else {
        "YOUR_SPLASH_AD_UNIT_ID"
    }

    // The names the screens read; each reads the unit whose kind of ad it loads.
    val instance: AdUnitIds get() = this
    val banner: String get() = BANNER
    val nativeAd: String get() = NATIVE
    val interstitial: String get() = INTERSTITIAL
    val adaptiveBanner: String get() = ADAPTIVE_BANNER
    val splash: String get() = SPLASH
    val rewardedInterstitial: String get() = REWARDED_INTERSTITIAL
    fun getAppOpen(): String = APP_OPEN
    fun getRewardedVideo(): String = REWARDED_VIDEO
}
