package unnamed

import android.content.Context

/**
 * What the Android-to-iPhone transfer needs to know about the chosen messenger: where its
 * converted iPhone data is kept, and whether to ask for a review after it.
 */
class WhatsAppDetector private constructor() {
    fun getCachePath(context: Context): String? = when (AppPrefs.getInstance().getTransferApp(context)) {
        MessengerApp.WhatsApp.value -> AppConfig.waIosDbDir
        MessengerApp.WABusiness.value -> AppConfig.waBusinessIosDbDir
        MessengerApp.GBWhatsApp.value -> AppConfig.gbIosDbDir
        else -> null
    }

    fun shouldShowReview(context: Context) = AppPrefs.getInstance().shouldShowReview(context)

    fun markReviewShown(context: Context) = AppPrefs.getInstance().incrementSuccessReview(context)

    companion object {
        private val instance = WhatsAppDetector()
        fun getInstance() = instance
    }
}
