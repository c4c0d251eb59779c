/*
 * Wraps one shared Play Billing client in a singleton. connectClient builds the client lazily and
 * turns its connection callback into a suspending call, and isConnect either reuses a ready client
 * or reconnects. The query methods all read the shared client and return null, empty lists or
 * defaults when it has not been created, so connectClient or isConnect should run first. Product
 * details feed the three subscription helpers, which pick an offer by base plan and offer id to
 * get a currency, a token or a price string. Purchase updates reach the listener stored here
 * through PurchasesListener, which the client is built with.
 */
package unnamed

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient as BillingClientWrapper
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams as ProductQueryParams
import com.android.billingclient.api.SkuDetailsResult as ProductResult
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.querySkuDetails
import com.dalnonia.gpay.model.OrderInfo
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object ClientController {

    /**
     * Shared by every method here. It is set once by connectClient and never cleared, so later
     * connects reuse the same instance.
     */
    var client: BillingClientWrapper? = null
    /**
     * Read by PurchasesListener on each purchase update. Until setOnPurchaseListener runs it is
     * null, and updates are dropped.
     */
    internal var onPurchaseListener: PurchaseUpdateListener? = null

    /**
     * 连接client
     */
    suspend fun connectClient(
        context: Context
    ): Int = suspendCancellableCoroutine { continuation ->

        if (client == null) {
            // Built only on the first call. A context passed on later calls is ignored because the
            // existing client is kept.
            client = BillingClientWrapper
                .newBuilder(context)
                .setListener(PurchasesListener)
                .enablePendingPurchases()
                .build()
        }

        // The coroutine suspends until ConnectCallback resumes it with the setup response code, or
        // with -1 on disconnect.
        client?.startConnection(
            ConnectCallback(continuation)
        )
    }

    /**
     * client isConnect
     */
    suspend fun isConnect(context: Context): Boolean {
        // A ready client returns true at once. Otherwise a new connection is attempted, and only a
        // response code of 0 counts as connected.
        val isConnect = client != null
                && client?.isReady() == true
        if (isConnect) {
            return true
        } else {
            val result = connectClient(context)
            return result == 0
        }
    }

    /**
     * client isSupport feature
     */
    fun isSupported(): Boolean {
        val result = client?.isFeatureSupported("fff")
        // Returns false only when the client exists and reports response code -2 for this feature.
        // With no client the answer is true.
        return !(result != null && result.responseCode == -2)
    }

    /**
     * get product info
     */
    suspend fun queryProductDetails(
        productId: String,
        productType: String
    ): ProductDetails? {
        val productList = arrayListOf<QueryProductDetailsParams.Product>()
        productList.add(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build()
        )
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
        // The query runs on the IO dispatcher. With no client the block yields null and the method
        // returns null.
        val result = withContext(Dispatchers.IO) {
            client?.queryProductDetails(queryProductDetailsParams.build())
        }
        // Only the first entry whose id equals productId is returned, and entries for other ids
        // are ignored.
        result?.productDetailsList?.apply {
            for (item in this) {
                if (item.productId == productId) {
                    return item
                }
            }
        }
        return null
    }

    /**
     * 获取订阅item的币种
     */
    fun getPriceCurrencyCode2(
        details: ProductDetails,
        planId: String
    ): String {
        val result = ""
        // Gives the currency of the first pricing phase of the first offer on the given base plan.
        // It is an empty string when no offer matches or there are no offers.
        details.subscriptionOfferDetails?.let { result ->
            for (offer in result) {
                if (offer.basePlanId == planId) {
                    return offer.pricingPhases.pricingPhaseList[0].priceCurrencyCode
                }
            }
        }
        return result
    }

    fun getOfferToken2(
        details: ProductDetails,
        planId: String,
        offerId: String,
    ): String {
        // Falls back to the token of the last offer on the base plan when offerId is empty or
        // matches none. For example, offers A and B on plan p with offerId "x" give B's token.
        var defToken = ""
        details.subscriptionOfferDetails?.let { result ->
            result.forEach { offer ->
                if (offer.basePlanId == planId) {
                    defToken = offer.offerToken
                    if (offerId.isNotEmpty() && offer.offerId == offerId) {
                        return defToken
                    }
                }
            }
        }
        return defToken
    }

    /**
     * get subscription formatted price
     */
    fun getFormattedPrice(
        details: ProductDetails,
        planId: String,
        offerId: String,
    ): String {
        var price: Long = 0L
        details.subscriptionOfferDetails?.let { result ->
            result.forEach { offer ->
                if (offer.basePlanId == planId) {
                    //判断是否含有offerId
                    offer.offerId?.apply {
                        // The price is the lowest amount among the offer's phases, so a free phase
                        // of 0 micros yields "0.00".
                        if (offerId.isNotEmpty() && offer.offerId == offerId) {
                            val phases = offer.pricingPhases.pricingPhaseList
                            price = if (phases.size >= 1) {
                                phases[0].priceAmountMicros
                            } else {
                                0L
                            }
                            for (phase in phases) {
                                price = min(price, phase.priceAmountMicros)
                            }
                            // Micros are divided by 1,000,000 and formatted with two decimals and
                            // US symbols, so 4990000 micros gives "4.99".
                            return DecimalFormat(
                                "0.00",
                                DecimalFormatSymbols.getInstance(Locale.US)
                            )
                                .format(price / 10000.0 / 100.0)
                        }
                    }
                    //不含offerId，就根据basePlanId查询
                    if (offer.offerId.isNullOrEmpty()) {
                        // Offers without an id are priced here. An offer whose nonempty id does
                        // not match skips both branches, and the loop moves on to the next offer.
                        val phases = offer.pricingPhases.pricingPhaseList
                        price = if (phases.size >= 1) {
                            phases[0].priceAmountMicros
                        } else {
                            0L
                        }
                        // only the first pricing phase is used
                        phases.forEach { phase ->
                            price = min(price, phase.priceAmountMicros)
                            return DecimalFormat(
                                "0.00",
                                DecimalFormatSymbols.getInstance(Locale.US)
                            )
                                .format(price / 10000.0 / 100.0)
                        }
                    }

                }
            }
        }
        // Reached when no offer on the plan qualifies or there are no offers at all.
        return DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US))
            .format(0.00)
    }

    /**
     * queryPurchase
     */
    suspend fun queryPurchase(productType: String): List<OrderInfo> {
        var purchasesResult: PurchasesResult?
        //查询该用户的购买信息
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
        // With no client this is null and the method returns an empty list.
        purchasesResult = client?.queryPurchasesAsync(queryPurchasesParams.build())
        val purchaseList = arrayListOf<OrderInfo>()
        purchasesResult?.purchasesList?.apply {
            for (purchase in this) {
                // Only purchased entries are mapped to OrderInfo, so pending ones are left out.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    purchaseList.add(
                        OrderInfo().fromPurchase(purchase)
                    )
                }
            }
        }
        return purchaseList
    }

    /**
     * get productInfo
     */
    suspend fun queryProductInfo(
        productId: String,
        productType: String,
    ): ProductResult? {
        val skuList = arrayListOf(productId)
        val productQueryParams = ProductQueryParams.newBuilder()
                        .setSkuList(skuList)
                        .setSkuType(productType)
        // Null when the client has not been created.
        return client?.querySkuDetails(productQueryParams.build())
    }
    /**
     * queryPurchase2
     */
    suspend fun querySkuPurchase(skuType: String): List<OrderInfo> {
        val purchasesResult = client?.queryPurchasesAsync(skuType)
        val billingResult = purchasesResult?.billingResult
        val purchaseList = purchasesResult?.purchasesList
        val purchases = arrayListOf<OrderInfo>()
        // Unlike queryPurchase, this requires an OK response code before any purchase is mapped.
        // Otherwise the returned list is empty.
        if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK
            && purchaseList != null
        ) {
            for (purchase in purchaseList) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    purchases.add(
                        OrderInfo().fromPurchaseSkus(purchase)
                    )
                }
            }
        }
        return purchases
    }

    /**
     * Replaces any earlier listener, since only one is held at a time.
     */
    fun setOnPurchaseListener(listener: PurchaseUpdateListener) {
        onPurchaseListener = listener
    }
}
