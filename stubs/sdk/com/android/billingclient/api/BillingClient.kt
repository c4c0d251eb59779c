// Stand-in for Google Play Billing (com.android.billingclient:billing-ktx), which no registry
// serves. Only the members the app calls. It connects at once, lists the products of
// PlayStoreStandIn's table and answers as the store does for a user who has paid nothing: no
// purchases, and a purchase flow that ends cancelled, unless a test has called
// PlayStoreStandIn.approveNextPurchase() or recordPurchase(). While PlayStoreStandIn.reachable is
// false (a phone that cannot reach Google Play) it does not connect.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected() {}
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

abstract class BillingClient {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val SUBS = "subs"
        const val INAPP = "inapp"
    }

    abstract fun startConnection(listener: BillingClientStateListener)
    abstract fun isReady(): Boolean
    abstract fun isFeatureSupported(feature: String): BillingResult
    abstract fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build(): BillingClient = StandInClient(listener)
    }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }
}

private class StandInClient(private val listener: PurchasesUpdatedListener?) : BillingClient() {
    private var ready = false

    override fun startConnection(listener: BillingClientStateListener) {
        ready = PlayStoreStandIn.reachable
        listener.onBillingSetupFinished(BillingResult(if (ready) BillingResponseCode.OK else BillingResponseCode.BILLING_UNAVAILABLE))
    }

    override fun isReady() = ready && PlayStoreStandIn.reachable

    // Every feature the app asks about is a subscription feature, which this store supports.
    override fun isFeatureSupported(feature: String) = BillingResult(BillingResponseCode.OK)

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!ready) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        val product = params.productDetailsParamsList.firstOrNull()
            ?: return BillingResult(5, "no product")
        // The store's sheet is answered after the call returns, as on a phone.
        Handler(Looper.getMainLooper()).post {
            val purchase = PlayStoreStandIn.completeFlow(product.productDetails.productId)
            if (purchase == null) {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            } else {
                listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            private var token = ""
            fun setProductDetails(details: ProductDetails) = apply { this.details = details }
            fun setOfferToken(token: String) = apply { this.token = token }
            fun build() = ProductDetailsParams(details!!, token)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list: List<ProductDetailsParams> = emptyList()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            fun build() = Product(id, type)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list: List<Product> = emptyList()
        fun setProductList(list: List<Product>) = apply { this.list = list }
        fun build() = QueryProductDetailsParams(list)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(val skuList: List<String>, val skuType: String) {
    class Builder internal constructor() {
        private var list: List<String> = emptyList()
        private var type = ""
        fun setSkuList(list: List<String>) = apply { this.list = list }
        fun setSkuType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(list, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class SkuDetails(val sku: String)

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)
class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)
class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

// The suspending calls of billing-ktx.
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) = ProductDetailsResult(
    BillingResult(BillingClient.BillingResponseCode.OK),
    params.productList.mapNotNull { PlayStoreStandIn.productDetails(it.productId) }
)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) =
    PurchasesResult(BillingResult(BillingClient.BillingResponseCode.OK), PlayStoreStandIn.purchases())

suspend fun BillingClient.queryPurchasesAsync(skuType: String) =
    PurchasesResult(BillingResult(BillingClient.BillingResponseCode.OK), PlayStoreStandIn.purchases())

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams) = SkuDetailsResult(
    BillingResult(BillingClient.BillingResponseCode.OK),
    params.skuList.filter { PlayStoreStandIn.productDetails(it) != null }.map { SkuDetails(it) }
)

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    BillingResult(
        if (PlayStoreStandIn.acknowledge(params.purchaseToken)) BillingClient.BillingResponseCode.OK else 8
    )
