/*
 * Sells and inspects subscription products through a shared BillingApi layer. Each entry point
 * first checks the billing connection, then looks up the subscription SKU whose id equals
 * ProductParams.goodsId, and either launches the purchase flow or reports prices and owned orders.
 * launchBilling stores the caller's listener in purchaseCallback and registers the inner
 * PurchaseListener, so purchase results are only reported after a launch. Purchases in the
 * PURCHASED state that are not yet acknowledged get acknowledged, are turned into OrderInfo, and
 * are delivered as onPurchase, or as onRestore when the item was already owned.
 */
package unnamed

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.acknowledgePurchase
import com.dalnonia.gpay.model.OrderInfo
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubscribeSkuImpl(val context: Context) : SubscribeApi {

    /**
     * One listener instance is reused, so registering it again on every launch does not pile up
     * new listener objects.
     */
    private val purchaseListener = PurchaseListener()
    /**
     * Set only by launchBilling and read from PurchaseListener; the most recent launch replaces
     * the earlier listener.
     */
    private var purchaseCallback: BillingListener? = null

    override suspend fun launchBilling(activity: Activity, p: ProductParams, listener: BillingListener) {
        if (!BillingApi.isConnect(activity)) {
            listener.onNotReady()
            return
        }
        // The callback is stored before the listener is registered, so any purchase update already
        // has a target to report to.
        purchaseCallback = listener
        BillingApi.setOnPurchaseListener(purchaseListener)
        val productDetails: SkuDetailsResult? = BillingApi.queryProductInfo(p.goodsId, BillingClient.SkuType.SUBS)
        val isOk = productDetails?.billingResult?.responseCode == BillingResponseCode.OK
        if (isOk && productDetails?.skuDetailsList != null) {
            // The query can return several SKUs; only the one whose id equals goodsId is bought,
            // and if none matches the method returns without calling the listener.
            val productDetail = productDetails.skuDetailsList?.firstOrNull() { it.sku == p.goodsId } ?: return
            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(productDetail)
                .build()
            // launchBillingFlow is called on the main thread because it opens the purchase UI over
            // the activity.
            withContext(Dispatchers.Main) {
                // If the client is null, responseCode is null, which is not OK, so the listener
                // also gets onError.
                val responseCode = BillingApi.getClient()?.launchBillingFlow(activity, flowParams)?.responseCode
                if (responseCode != BillingResponseCode.OK) {
                    listener.onError("not support")
                }
            }
        }
    }

    override suspend fun isBillingReady(p: ProductParams): Boolean {
        return false
    }

    override suspend fun getOrderInfo(p: ProductParams): OrderInfo? {
        if (!BillingApi.isConnect(context)) return null
        // Returns the first owned subscription with the same goodsId, or null when none matches.
        return queryOrders().find { it.goodsId == p.goodsId }
    }

    override suspend fun getPurchaseState(p: ProductParams): SubscriptionState {
        if (!BillingApi.isConnect(context)) {
            return SubscriptionState.DISCONNECT
        }
        // DISCONNECT means there was no connection; GPAY means an owned order matches goodsId;
        // NOTPAY means none does.
        return if (queryOrders().any { it.goodsId == p.goodsId }) SubscriptionState.GPAY else SubscriptionState.NOTPAY
    }

    override suspend fun getGoodsPrice(p: ProductParams): Array<String?> {
        // Slot 0 holds the formatted price and slot 1 the currency code; on any failure both slots
        // stay null.
        val result = arrayOfNulls<String>(2)
        if (!BillingApi.isConnect(context)) return result
        val productDetails = BillingApi.queryProductInfo(p.goodsId, BillingClient.SkuType.SUBS)
        val billingResult: BillingResult? = productDetails?.billingResult
        val productDetailList: List<SkuDetails>? = productDetails?.skuDetailsList
        if (billingResult == null || billingResult.responseCode != BillingClient.BillingResponseCode.OK || productDetailList.isNullOrEmpty()) {
            return result
        }
        val productDetail = productDetailList.find { it.sku == p.goodsId } ?: return result
        // Amounts are given in micros (millionths of the currency unit)
        val price = productDetail.priceAmountMicros / 10000.0 / 100.0
        // US symbols give a dot as the decimal mark; for example, 4990000 micros becomes 4.99 and
        // is formatted as "4.99".
        val df = DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US))
        val httpPrice = df.format(price)
        val currency = productDetail.priceCurrencyCode
        result[0] = if (httpPrice.contains(",")) httpPrice.replace(",", ".") else httpPrice
        result[1] = currency
        return result
    }

    override suspend fun getDiscountPrice(p: ProductParams): Array<String?> {
        val result = arrayOfNulls<String>(2)
        if (!BillingApi.isConnect(context)) return result
        val productDetails = BillingApi.queryProductInfo(p.goodsId, BillingClient.SkuType.SUBS)
        val billingResult: BillingResult? = productDetails?.billingResult
        val productDetailList: List<SkuDetails>? = productDetails?.skuDetailsList
        if (billingResult == null || billingResult.responseCode != BillingClient.BillingResponseCode.OK || productDetailList.isNullOrEmpty()) {
            return result
        }
        val productDetail = productDetailList.find { it.sku == p.goodsId } ?: return result
        // Amounts are given in micros (millionths of the currency unit)
        val price = productDetail.introductoryPriceAmountMicros / 10000.0 / 100.0
        val df = DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US))
        val httpPrice = df.format(price)
        val currency = productDetail.priceCurrencyCode
        result[0] = if (httpPrice.contains(",")) httpPrice.replace(",", ".") else httpPrice
        result[1] = currency
        return result
    }

    /**
     * Acknowledges a purchase by its token and returns true only when a client exists and the
     * response is OK.
     */
    suspend fun handlePurchase(purchaseToken: String): Boolean {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        val result = BillingApi.getClient()?.acknowledgePurchase(acknowledgePurchaseParams)
        return result != null && result.responseCode == BillingResponseCode.OK
    }

    suspend fun queryOrders(): MutableList<OrderInfo> {
        return BillingApi.querySkuPurchase(BillingClient.SkuType.SUBS)
    }

    /**
     * Declared as an inner class so it can reach handlePurchase and the current purchaseCallback
     * of the outer instance.
     */
    private inner class PurchaseListener: PurchaseUpdateListener {
        override fun onPurchase(result: BillingResult, purchases: List<Purchase>?) {
            if (result.responseCode == BillingResponseCode.OK && purchases != null) {
                // A new Default-dispatcher coroutine is started because acknowledging suspends and
                // the update callback itself does not.
                CoroutineScope(Dispatchers.Default).launch {
                    val orderList = mutableListOf<OrderInfo>()
                    purchases.forEach { item: Purchase ->
                        if (item.purchaseState == PurchaseState.PURCHASED) {
                            // Purchases that are already acknowledged are skipped, and so are
                            // purchases whose acknowledgement fails; neither appears in the
                            // reported list.
                            if (!item.isAcknowledged) {
                                val ok = handlePurchase(item.purchaseToken)
                                if (ok) {
                                    val order = OrderInfo().fromPurchaseSkus(item)
                                    orderList.add(order)
                                }
                            }
                        }
                    }
                    // The listener is called only when at least one purchase was newly
                    // acknowledged in this update.
                    if (orderList.isNotEmpty()) {
                        purchaseCallback?.onPurchase(orderList)
                    }
                }
            } else if (result.responseCode == BillingResponseCode.USER_CANCELED) {
                purchaseCallback?.onCancel()
            } else if (result.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                // An already-owned item goes through the same acknowledgement pass but is reported
                // through onRestore; a null purchase list results in no callback.
                CoroutineScope(Dispatchers.Default).launch {
                    val orderList = mutableListOf<OrderInfo>()
                    purchases?.forEach { item: Purchase ->
                        if (item.purchaseState == PurchaseState.PURCHASED) {
                            if (!item.isAcknowledged) {
                                val ok = handlePurchase(item.purchaseToken)
                                if (ok) {
                                    val order = OrderInfo().fromPurchaseSkus(item)
                                    orderList.add(order)
                                }
                            }
                        }
                    }
                    if (orderList.isNotEmpty()) {
                        purchaseCallback?.onRestore(orderList)
                    }
                }
            } else {
                // Any other response code reaches the listener as its decimal string, for example
                // "3".
                purchaseCallback?.onError(result.responseCode.toString())
            }
        }
    }
}
