/*
 * Provides subscription ("subs") billing through ClientController: the query methods check the
 * connection, then map owned purchases or product details into OrderInfo, a PurchaseStatus or a
 * two-element price array. launchBilling stores the caller's callback in listener, registers
 * purchaseListener on ClientController and starts the billing flow on the main thread. Purchase
 * results arrive later through PurchaseListener, which acknowledges each purchased, unacknowledged
 * item before reporting it. Because listener is a single field, each launchBilling replaces the
 * callback that any later results reach.
 */
package unnamed

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.Purchase
import com.dalnonia.gpay.model.OrderInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubscribeImpl(private val context: Context) : Bill {
    /**
     * One instance per SubscribeImpl, handed to ClientController on every launchBilling.
     */
    private val purchaseListener = PurchaseListener()

    /**
     * Stays null until the first launchBilling; until then, results reaching PurchaseListener are
     * dropped by the safe calls.
     */
    private var listener: PurchaseCallback? = null

    override suspend fun getOrderInfo(goods: OrderGoods): OrderInfo? {
        if (!ClientController.isConnect(context)) return null
        // Returns the first purchase whose goodsId matches; no match, or an empty list, gives
        // null.
        queryPurchases().forEach {
            if (goods.goodsId == it.goodsId) {
                return it
            }
        }
        return null
    }

    override suspend fun getPurchaseState(goods: OrderGoods): PurchaseStatus {
        if (!ClientController.isConnect(context)) return PurchaseStatus.DISCONNECT
        // map runs only for its lambda's non-local return: a matching goodsId returns GPAY from
        // the whole function, otherwise the let yields NOTPAY, including for an empty list.
        return queryPurchases().map {
            if (goods.goodsId == it.goodsId) {
                return PurchaseStatus.GPAY
            }
        }.let {
            PurchaseStatus.NOTPAY
        }
    }

    override suspend fun hasDiscount(goods: OrderGoods): Boolean {
        // An empty offerId answers false without querying product details.
        if (goods.offerId.isEmpty()) return false
        val productDetails = ClientController.queryProductDetails(
            productId = goods.goodsId,
            productType = "subs"
        )
        // True only when one offer matches both basePlanId and offerId; null details or a null
        // offer list give false.
        return productDetails?.subscriptionOfferDetails?.any {
            it.basePlanId == goods.basePlanId && it.offerId == goods.offerId
        } ?: false
    }

    override suspend fun getGoodsPrice(goods: OrderGoods): Array<String?> {
        // Index 0 holds the formatted price and index 1 the currency code; both stay null when
        // disconnected or when details are missing.
        var price: Array<String?> = arrayOf(null, null)

        if (!ClientController.isConnect(context)) return price

        val productDetails = ClientController.queryProductDetails(
            productId = goods.goodsId,
            productType = "subs"
        ) ?: return price

        // Passes an empty offerId, whereas getDiscountPrice passes goods.offerId; the lookups
        // otherwise match.
        val localPrice = ClientController.getFormattedPrice(
            details = productDetails,
            planId = goods.basePlanId,
            offerId = ""
        )
        val currencyCode = ClientController.getPriceCurrencyCode2(
            details = productDetails,
            planId = goods.basePlanId
        )
        // Use a dot as the decimal separator
        price[0] = if (localPrice.contains(",")) {
            // For example "4,99" becomes "4.99"; every comma is replaced, not only the first.
            localPrice.replace(",", ".")
        } else {
            localPrice
        }
        price[1] = currencyCode
        return price
    }

    override suspend fun getDiscountPrice(goods: OrderGoods): Array<String?> {
        var price: Array<String?> = arrayOf(null, null)
        if (!ClientController.isConnect(context)) return price
        val productDetails = ClientController.queryProductDetails(
            productId = goods.goodsId,
            productType = "subs"
        )
        // Null details make the let chain null, so the elvis returns the array with both entries
        // null; otherwise the array filled in place is returned.
        return productDetails?.let {
            val localPrice = ClientController.getFormattedPrice(
                details = it,
                planId = goods.basePlanId,
                offerId = goods.offerId
            )
            val currencyCode = ClientController.getPriceCurrencyCode2(
                details = it,
                planId = goods.basePlanId
            )
            price[0] = localPrice.let { price ->
                if (price.contains(",")) {
                    price.replace(",", ".")
                } else {
                    price
                }
            }
            price[1] = currencyCode
        }?.let {
            price
        } ?: price
    }

    override suspend fun launchBilling(
        activity: Activity,
        goods: OrderGoods,
        callback: PurchaseCallback
    ) {
        if (!ClientController.isConnect(activity)){
            callback.onNotConnected()
            return
        }
        // Reports a timeout unless the billing flow has been launched within 2 seconds
        val timeoutJob = GlobalScope.launch{
            delay(2000)
            // Runs in GlobalScope, outside the caller's scope. If product details come back null,
            // the early return skips the cancel, so onTimeout still fires after 2 seconds.
            callback.onTimeout()
        }
        // Both are set before the flow starts so that its results reach this callback.
        listener = callback
        ClientController.onPurchaseListener = purchaseListener
        val queryId = goods.goodsId
        val productDetails = ClientController.queryProductDetails(
            productId = queryId,
            productType = "subs"
        ) ?: return
        val offerToken = ClientController.getOfferToken2(
            details = productDetails,
            planId = goods.basePlanId,
            offerId = goods.offerId
        )
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()
                )
            )
            .build()
        withContext(Dispatchers.Main) {
            // Response 0 reports nothing here, since the outcome arrives through PurchaseListener.
            // Any other code goes to onError, and a null client gives "code null".
            when (val code = ClientController.client?.launchBillingFlow(activity, params)?.responseCode) {
                0 -> {
                }
                else -> {
                    callback.onError("code $code")
                }
            }
        }
        timeoutJob.cancel()
    }

    private suspend fun queryPurchases(): List<OrderInfo> {
        return ClientController.queryPurchase(
            "subs"
        )
    }

    inner class PurchaseListener : OnPurchaseListener {
        override fun onPurchase(result: BillingResult, list: List<Purchase>?) {
            when {
                // Handled in a new Default coroutine because handlePurchase suspends, so onSuccess
                // is called from a background thread.
                result.responseCode == 0 && list != null -> {
                    CoroutineScope(Dispatchers.Default).launch {
                        val validList = mutableListOf<OrderInfo>()
                        list.forEach {
                            // Only purchased (state 1), unacknowledged items are acknowledged; if
                            // acknowledging fails, the item is left out of the report.
                            if (it.purchaseState == 1 && !it.isAcknowledged) {
                                val purchaseToken = it.purchaseToken
                                if (handlePurchase(purchaseToken)) {
                                    validList.add(
                                        OrderInfo().fromPurchase(it)
                                    )
                                }
                            }
                        }
                        // No callback is made when nothing was acknowledged.
                        if (validList.isNotEmpty()) {
                            listener?.onSuccess(validList)
                        }
                    }
                }
                // onCancel runs directly on the thread that delivered the result.
                result.responseCode == 1 -> listener?.onCancel()
                // Response 7 is handled like a success but reports through onRestored; a null list
                // reports nothing.
                result.responseCode == 7 -> {
                    CoroutineScope(Dispatchers.Default).launch {
                        val validList = mutableListOf<OrderInfo>()
                        list?.forEach {
                            if (it.purchaseState == 1 && !it.isAcknowledged) {
                                val purchaseToken = it.purchaseToken
                                if (handlePurchase(purchaseToken)) {
                                    validList.add(
                                        OrderInfo().fromPurchase(it)
                                    )
                                }
                            }
                        }

                        if (validList.isNotEmpty()) {
                            listener?.onRestored(validList)
                        }
                    }
                }
                else -> {
                    // Also reached by code 0 with a null list, which reports "0".
                    listener?.onError(result.responseCode.toString())
                }
            }
        }
    }

    private suspend fun handlePurchase(purchaseToken: String): Boolean {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        // True only when the client exists and acknowledgement returns 0; a null client compares
        // null to 0 and gives false.
        return ClientController.client?.let {
            it.acknowledgePurchase(params)
        }?.responseCode == 0
    }
}
