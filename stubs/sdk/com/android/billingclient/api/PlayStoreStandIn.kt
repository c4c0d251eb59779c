// The store behind the Play Billing stand-in (see BillingClient.kt): its product table and the
// purchases of this user. A user owns nothing until a test calls approveNextPurchase() (the next
// purchase flow then succeeds) or recordPurchase().
package com.android.billingclient.api

import java.util.UUID

object PlayStoreStandIn {
    private class Plan(val basePlanId: String, val micros: Long, val offerId: String? = null, val offerMicros: Long = 0)

    /** Product id -> its base plans, in USD. */
    private val table = mapOf(
        "com_dalnonia_transfer_purchase_2021_0531_billing_goods_id_subscribe" to listOf(
            Plan("p1m", 14_990_000), Plan("p1q", 28_990_000), Plan("p1y", 49_990_000),
            Plan("p2q", 28_990_000, "offer-quarter-20241031", 19_990_000)
        ),
        "com_0325_sub" to listOf(Plan("0325-month", 16_990_000), Plan("0325-quarter", 29_990_000))
    )

    /** False while the phone cannot reach Google Play (no Play Store, or signed out): the client does not connect. */
    @Volatile
    var reachable = true

    private val owned = mutableListOf<Purchase>()
    private var approveNext = false

    @Synchronized fun approveNextPurchase() { approveNext = true }

    /** Records a purchase of [productId] as if the user had bought it earlier. */
    @Synchronized fun recordPurchase(productId: String): Purchase = newPurchase(productId).also { owned += it }

    @Synchronized fun reset() {
        owned.clear()
        approveNext = false
        reachable = true
    }

    @Synchronized internal fun purchases(): List<Purchase> = owned.toList()

    @Synchronized internal fun completeFlow(productId: String): Purchase? {
        if (!approveNext) return null
        approveNext = false
        return recordPurchase(productId)
    }

    @Synchronized internal fun acknowledge(token: String): Boolean {
        val purchase = owned.firstOrNull { it.purchaseToken == token } ?: return false
        purchase.acknowledged = true
        return true
    }

    internal fun productDetails(productId: String): ProductDetails? {
        val plans = table[productId] ?: return null
        val offers = plans.flatMap { plan ->
            val base = ProductDetails.SubscriptionOfferDetails(
                plan.basePlanId, null, "token-${plan.basePlanId}", phases(plan.micros)
            )
            // As the store lists them: a base plan's offers before the base plan itself.
            if (plan.offerId == null) listOf(base)
            else listOf(
                ProductDetails.SubscriptionOfferDetails(
                    plan.basePlanId, plan.offerId, "token-${plan.offerId}", phases(plan.offerMicros, plan.micros)
                ),
                base
            )
        }
        return ProductDetails(productId, BillingClient.ProductType.SUBS, offers)
    }

    private fun phases(vararg micros: Long) = ProductDetails.PricingPhases(micros.map {
        ProductDetails.PricingPhase(it, "USD", "$" + String.format(java.util.Locale.US, "%.2f", it / 1_000_000.0))
    })

    private fun newPurchase(productId: String): Purchase {
        val orderId = "GPA." + UUID.randomUUID().toString().take(19)
        val token = UUID.randomUUID().toString()
        val json = "{\"orderId\":\"$orderId\",\"productId\":\"$productId\",\"purchaseToken\":\"$token\"," +
            "\"purchaseTime\":${System.currentTimeMillis()},\"purchaseState\":0,\"acknowledged\":false}"
        return Purchase(orderId, listOf(productId), token, "sig-" + token.take(8), json, Purchase.PurchaseState.PURCHASED, false)
    }
}
