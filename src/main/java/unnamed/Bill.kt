package unnamed

import android.app.Activity
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.dalnonia.gpay.model.OrderInfo

/**
 * A way of buying through the store. Prices come as [amount, ISO currency code].
 */
interface Bill {
    suspend fun getOrderInfo(goods: OrderGoods): OrderInfo?
    suspend fun getPurchaseState(goods: OrderGoods): PurchaseStatus
    suspend fun hasDiscount(goods: OrderGoods): Boolean
    suspend fun getGoodsPrice(goods: OrderGoods): Array<String?>
    suspend fun getDiscountPrice(goods: OrderGoods): Array<String?>
    suspend fun launchBilling(activity: Activity, goods: OrderGoods, callback: PurchaseCallback)
}

/**
 * The outcome of one purchase flow; exactly one of these is the answer the buyer waits for.
 */
interface PurchaseCallback {
    fun onSuccess(orders: List<OrderInfo>)
    fun onRestored(orders: List<OrderInfo>)
    fun onNotConnected()
    fun onTimeout()
    fun onError(error: String?)
    fun onCancel()
}

/** Purchases reported by the store's client. */
interface OnPurchaseListener {
    fun onPurchase(result: BillingResult, list: List<Purchase>?)
}

typealias PurchaseUpdateListener = OnPurchaseListener

enum class PurchaseStatus {
    DISCONNECT,
    GPAY,
    NOTPAY
}
