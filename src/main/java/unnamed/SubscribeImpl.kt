package unnamed

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.dalnonia.gpay.model.OrderInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubscribeImpl(private val context: Context) : Bill {
    private val purchaseListener = PurchaseListener()

    private var listener: PurchaseCallback? = null

    override suspend fun getOrderInfo(goods: OrderGoods): OrderInfo? {
        if (!ClientController.isConnect(context)) return null
        queryPurchases().forEach {
            if (goods.goodsId == it.goodsId) {
                return it
            }
        }
        return null
    }

    override suspend fun getPurchaseState(goods: OrderGoods): PurchaseStatus {
        if (!ClientController.isConnect(context)) return PurchaseStatus.DISCONNECT
        return queryPurchases().map {
            if (goods.goodsId == it.goodsId) {
                return PurchaseStatus.GPAY
            }
        }.let {
            PurchaseStatus.NOTPAY
        }
    }

    override suspend fun hasDiscount(goods: OrderGoods): Boolean {
        if (goods.offerId.isEmpty()) return false
        val productDetails = ClientController.queryProductDetails(
            queryId = goods.goodsId,
            productType = "subs"
        )
        return productDetails?.d()?.any {
            it.a() == goods.basePlanId && it.b() == goods.offerId
        } ?: false
    }

    override suspend fun getGoodsPrice(goods: OrderGoods): Array<String?> {
        var price: Array<String?> = arrayOf(null, null)

        if (!ClientController.isConnect(context)) return price

        val productDetails = ClientController.queryProductDetails(
            queryId = goods.goodsId,
            productType = "subs"
        ) ?: return price

        val localPrice = ClientController.getFormattedPrice(
            productDetails = productDetails,
            basePlanId = goods.basePlanId,
            offerId = ""
        )
        val currencyCode = ClientController.getPriceCurrencyCode2(
            productDetails = productDetails,
            basePlanId = goods.basePlanId
        )
        // Use a dot as the decimal separator
        price[0] = if (localPrice.contains(",")) {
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
            queryId = goods.goodsId,
            productType = "subs"
        )
        return productDetails?.let {
            val localPrice = ClientController.getFormattedPrice(
                productDetails = it,
                basePlanId = goods.basePlanId,
                offerId = goods.offerId
            )
            val currencyCode = ClientController.getPriceCurrencyCode2(
                productDetails = it,
                basePlanId = goods.basePlanId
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
            callback.onTimeout()
        }
        listener = callback
        ClientController.onPurchaseListener = purchaseListener
        val queryId = goods.goodsId
        val productDetails = ClientController.queryProductDetails(
            queryId = queryId,
            productType = "subs"
        ) ?: return
        val offerToken = ClientController.getOfferToken2(
            productDetails = productDetails,
            basePlanId = goods.basePlanId,
            offerId = goods.offerId
        )
        val params = ek.a()
            .b(
                listOf(
                    ek.b.a()
                        .c(productDetails)
                        .b(offerToken)
                        .a()
                )
            )
            .a()
        withContext(Dispatchers.Main) {
            when (val code = ClientController.client?.d(activity, params)?.b()) {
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
                result.b() == 0 && list != null -> {
                    CoroutineScope(Dispatchers.Default).launch {
                        val validList = mutableListOf<OrderInfo>()
                        list.forEach {
                            if (it.d() == 1 && !it.h()) {
                                val purchaseToken = it.purchaseToken
                                if (handlePurchase(purchaseToken)) {
                                    validList.add(
                                        OrderInfo().fromPurchase(it)
                                    )
                                }
                            }
                        }
                        if (validList.isNotEmpty()) {
                            listener?.onSuccess(validList)
                        }
                    }
                }
                result.b() == 1 -> listener?.onCancel()
                result.b() == 7 -> {
                    CoroutineScope(Dispatchers.Default).launch {
                        val validList = mutableListOf<OrderInfo>()
                        list?.forEach {
                            if (it.d() == 1 && !it.h()) {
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
                    listener?.onError(result.b().toString())
                }
            }
        }
    }

    private suspend fun handlePurchase(purchaseToken: String): Boolean {
        val params = j4.b()
            .b(purchaseToken)
            .a()
        return ClientController.client?.let {
            ck.f(it, params)
        }?.b() == 0
    }
}
