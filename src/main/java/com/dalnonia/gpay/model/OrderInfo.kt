/*
 * Copies the fields that identify a Google Play Billing Purchase into properties that only this
 * class can write. Both fill methods change this instance in place and return it, so a new
 * OrderInfo can be filled and used in one expression. The two methods differ only in which list
 * supplies goodsId.
 */
package com.dalnonia.gpay.model

import com.android.billingclient.api.Purchase

class OrderInfo {

    var orderId: String? = null
        get() {
            return field
        }
        private set
    var goodsId: String? = null
        get() {
            return field
        }
        private set
    var token: String? = null
        get() {
            return field
        }
        private set
    var json: String? = null
        get() {
            return field
        }
        private set
    var signature: String? = null
        get() {
            return field
        }
        private set


    /**
     * goodsId takes only the first product ID and is null when the list is empty. The token,
     * signature and raw JSON are copied unchanged.
     */
    fun fromPurchase(purchase: Purchase): OrderInfo {
        orderId = purchase.orderId
        goodsId = if (purchase.products.isNotEmpty()) purchase.products[0] else null
        token = purchase.purchaseToken
        signature = purchase.signature
        json = purchase.originalJson
        return this
    }

    /**
     * This method works the same as fromPurchase, but it reads the purchase's skus list instead of
     * products.
     */
    fun fromPurchaseSkus(purchase: Purchase): OrderInfo {
        orderId = purchase.orderId
        goodsId = if (purchase.skus.isNotEmpty()) purchase.skus[0] else null
        token = purchase.purchaseToken
        signature = purchase.signature
        json = purchase.originalJson
        return this
    }

}
