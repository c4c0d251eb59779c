// Stand-in for Google Play Billing's Purchase and ProductDetails (see BillingClient.kt).
package com.android.billingclient.api

class Purchase internal constructor(
    val orderId: String?,
    val products: List<String>,
    val purchaseToken: String,
    val signature: String,
    val originalJson: String,
    val purchaseState: Int,
    internal var acknowledged: Boolean
) {
    val skus: List<String> get() = products
    val isAcknowledged: Boolean get() = acknowledged

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?
) {
    class SubscriptionOfferDetails internal constructor(
        val basePlanId: String,
        val offerId: String?,
        val offerToken: String,
        val pricingPhases: PricingPhases
    )

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase internal constructor(
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val formattedPrice: String
    )
}
