package unnamed

import android.content.Context

/**
 * Whether a screen may show an interstitial: a remote flag (this experiment's variant; variant "b"
 * turns interstitials off) plus the daily cap that InterstitialController.canShow and recordShow
 * keep under the screen's sp name ("sp_chat", "sp_status", "sp_downloaded").
 */
class FeatureFlags : BaseSettings() {
    override val key: String = "interstitial_ad"
    override var variant: String = "a"

    /** The remote flag alone. */
    fun isEnabled(context: Context): Boolean = variant != "b"

    /** The remote flag, and fewer than MAX_SHOWS_PER_DAY shows recorded today under spName. */
    fun isEnabled(context: Context, spName: String): Boolean =
        isEnabled(context) && InterstitialController.getInstance().canShow(context, spName, MAX_SHOWS_PER_DAY)

    companion object {
        private const val MAX_SHOWS_PER_DAY = 3

        @get:JvmName("sharedInstance")
        val instance: FeatureFlags by lazy { FeatureFlags() }

        fun getInstance() = instance

        fun get() = instance
    }
}

/** The second experiment ExperimentManager assigns from remote config: the interstitial flag. */
typealias SecondExperiment = FeatureFlags
