/*
 * Keeps one app-wide record of subscription status and store prices, and turns the billing layer's
 * callbacks into suspend results. startSubscriptionPolling waits briefly for billing and product
 * config to be ready. It then starts the price fetches in parallel and finally sets isSubscribed,
 * whose setter also pushes the value into vipState for observers. Price arrays hold the amount
 * string at index 0 and a currency code at index 1. Formatting copies them into symbol-prefixed
 * strings or sized spans, which are cached once built. subscribe runs one billing flow and reports
 * its outcome as an Int code.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import androidx.fragment.app.FragmentActivity
import com.dalnonia.gpay.model.OrderInfo
import java.util.Currency
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

object SubRepository {

    @get:JvmName("isSubscribedValue")
    var isSubscribed: Boolean = false
        set(value) {
            // The flow is updated before the field on every assignment; since MutableStateFlow
            // skips equal values, assigning the same value twice notifies collectors only once.
            vipState.tryEmit(value)
            field = value
        }
    /**
     * True only when a subscription object exists and reports a discount for offerQuarterlyPlan; a
     * null object yields false.
     */
    var isVipQueried: Boolean = false
    val vipState = MutableStateFlow(false)

    /** The same state as isSubscribed, for callers that ask it as a function. */
    fun isSubscribed(): Boolean = isSubscribed


    val maxRetries = 2

    /**
     * Shared across calls and not reset in the shown code, so a later call to
     * startSubscriptionPolling starts with whatever wait time earlier calls already used.
     */
    var elapsedMillis: Int = 0

    fun startSubscriptionPolling(context: Context) {
        // The scope is not tied to any lifecycle, and the SupervisorJob keeps a failing price
        // fetch from cancelling its sibling fetches or the VIP query.
        CoroutineScope(SupervisorJob()).launch {
            BillFactory.getCount(context)
            var isSubscribe = BillFactory.checkSubscribe(context)
            // Wait up to 3 seconds for billing and product config to become ready
            while ((!isSubscribe || !ProductConfig.instance.isLoaded(context)) && elapsedMillis < 3000) {
                delay(250)
                elapsedMillis += 250
                isSubscribe = BillFactory.checkSubscribe(context)
            }
            // These four fetches run concurrently and are not awaited, so queryVip below may
            // finish before any price is cached.
            launch { getMonthlyPricePrettyStr(context) }
            launch { getQuarterlyPrice(context) }
            launch { fetchRetentionOriginPrice(context) }
            launch { fetchRetentionDiscountPrice(context) }
            isVipQueried =
                true == BillFactory.getSubscribe(context)?.hasDiscount(AppConfig.offerQuarterlyPlan)
            isSubscribed = queryVip(context)
        }
    }


    suspend fun queryVip(context: Context): Boolean = withContext(Dispatchers.IO) {
        var retryCount = 0
        // The pre-increment allows at most four waits of 100, 200, 300 and 400 ms (1000 ms total);
        // premium status is then queried even if still disconnected.
        while (!ClientController.isConnect(context) && ++retryCount < 5) {
            delay((retryCount * 100).toLong())
        }
        PremiumStatusRepository.getInstance().isPremium(context)
    }

    private var monthlyPrices: Array<String?>? = null
    private var quarterlyPrices: Array<String?>? = null
    private var originPrices: Array<String?>? = null


    /** 返回格式化好的原价字符串（含货币符号） */
    fun getOriginPriceStr(): String? = formatPriceWithSymbol(originPrices)

    @get:JvmName("discountPricesValue")
    var discountPrices: Array<String?>? = null
        private set

    fun getDiscountPrices(): Array<String?>? = discountPrices

    /** 返回格式化好的促销价字符串（含货币符号） */
    fun getDiscountPriceStr(): String? = formatPriceWithSymbol(discountPrices)

    /**
     * Example: ["9.9", "USD"] gives the locale's USD symbol followed by "9.90". Arrays shorter
     * than two, or with an empty amount or code, give null. A non-numeric amount throws from
     * toFloat, and "%.2f" uses the default locale's decimal separator.
     */
    private fun formatPriceWithSymbol(prices: Array<String?>?): String? {
        if (prices == null || prices.size < 2) return null
        val amount = prices[0]
        val currencyCode = prices[1]
        if (amount.isNullOrEmpty() || currencyCode.isNullOrEmpty()) return null

        // Works on a copy so the cached array keeps its raw amount and currency code.
        val formatted = prices.copyOf()
        val symbol = try {
            Currency.getInstance(currencyCode).symbol
        } catch (_: Exception) {
            null
        }
        formatted[0] = String.format("%.2f", amount.toFloat())
        formatted[1] = symbol
        return formatted[1] + formatted[0]
    }

    private var monthlyPrettyStr: SpannableStringBuilder? = null
    private var quarterlyPrettyStr: SpannableStringBuilder? = null

    @get:JvmName("lastErrorValue")
    @set:JvmName("setLastErrorValue")
    var lastError: String? = null

    fun getLastError(): String? = lastError

    fun setLastError(error: String?) {
        lastError = error
    }

    /**
     * Result codes: 0 on success or restore, 1 on error or timeout, 2 when not connected, 3 on
     * cancel. Each callback checks isActive so only the first outcome resumes the continuation.
     */
    suspend fun subscribe(activity: Activity, productParams: ProductParams): Int =
        withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { continuation ->
                launch {
                    // Monthly and promo-monthly product ids take the monthly prices and every
                    // other id takes the quarterly ones; "14.99" and "USD" stand in when none were
                    // fetched.
                    val prices = if (productParams.productId == AppConfig.monthlyPlanSub.productId
                        || productParams.productId == AppConfig.promoMonthlyPlan.productId
                    ) {
                        monthlyPrices
                    } else {
                        quarterlyPrices
                    }
                    val price = prices?.get(0)?.takeIf { it.isNotEmpty() } ?: "14.99"
                    val currency = prices?.get(1) ?: "USD"

                    BillFactory.getSubscribe(activity)?.launchBilling(activity, productParams,
                        object : PurchaseCallback {
                            override fun onSuccess(orders: List<OrderInfo>) {
                                BillUploader.report(activity, orders, productParams)
                                onSubscriptionSuccess(activity, price, currency)
                                if (continuation.isActive) continuation.resume(0)
                            }

                            override fun onNotConnected() {
                                LogReporter.instance.submitIosLog("subscribe disconnect")
                                DialogHelper.showDisconnectGoogleDialog(activity as FragmentActivity)
                                if (continuation.isActive) continuation.resume(2)
                            }

                            override fun onRestored(orders: List<OrderInfo>) {
                                onSubscriptionSuccess(activity, price, currency)
                                if (continuation.isActive) continuation.resume(0)
                            }

                            // A timeout is reported like any error: lastError becomes "timeout"
                            // and the result is 1.
                            override fun onTimeout() = onError("timeout")

                            override fun onError(error: String?) {
                                lastError = error
                                LogReporter.instance.submitIosLog("subscribe failure $error")
                                Analytics.removeCart(activity, price, currency)
                                if (continuation.isActive) continuation.resume(1)
                            }

                            override fun onCancel() {
                                LogReporter.instance.submitIosLog("subscribe cancel")
                                Analytics.removeCart(activity, price, currency)
                                if (continuation.isActive) continuation.resume(3)
                            }
                        })

                    // Runs after launchBilling returns, so the add-to-cart event follows the start
                    // of the flow, not its outcome.
                    Analytics.addCart(activity, price, currency)
                }
            }
        }

    /**
     * Setting isSubscribed here also updates vipState through its setter.
     */
    private fun onSubscriptionSuccess(context: Context, price: String, currency: String) {
        isSubscribed = true
        LogReporter.instance.submitIosLog("subscribe success")
        Analytics.purchase(context, price, currency)
    }

    /**
     * Example: monthly 10 and quarterly 15 give 15 / 3 = 5 per month, 1 - 5/10 = 0.5, so 50. toInt
     * truncates, and the result is null until both prices are fetched.
     */
    suspend fun calculateSaveOff(): Int? = withContext(Dispatchers.Default) {
        val m = monthlyPrices?.get(0)?.toFloat() ?: return@withContext null
        val q = quarterlyPrices?.get(0)?.toFloat() ?: return@withContext null
        (100 * (1 - q / 3 / m)).toInt()
    }

    /**
     * Overwrites prices[1] with the currency symbol, so callers pass a copy. The symbol is drawn
     * at 0.8x and the amount at 1.35x; without a symbol the whole text is drawn at 1.25x.
     */
    private fun createPrettySpan(prices: Array<String?>): SpannableStringBuilder? {
        if (prices.size < 2 || prices[0].isNullOrEmpty() || prices[1].isNullOrEmpty()) return null

        val rawCode = prices[1]
        try {
            val currency = Currency.getInstance(rawCode)
            prices[1] = currency.symbol
        } catch (_: Exception) {
            prices[1] = null
        }

        val pretty = SpannableStringBuilder(prices[1] + prices[0])
        val symbol = prices[1]
        if (!symbol.isNullOrEmpty()) {
            pretty.setSpan(
                RelativeSizeSpan(0.8f), 0, symbol.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            pretty.setSpan(
                RelativeSizeSpan(1.35f),
                symbol.length,
                pretty.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        } else {
            pretty.setSpan(
                RelativeSizeSpan(1.25f), 0, pretty.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        return pretty
    }

    suspend fun getMonthlyPricePrettyStr(context: Context): SpannableStringBuilder? =
        withContext(Dispatchers.IO) {
            // A built span is reused on later calls; a null result is not cached, so the next call
            // tries billing again.
            if (monthlyPrettyStr != null) return@withContext monthlyPrettyStr
            val billing = BillFactory.getSubscribe(context) ?: return@withContext null
            // If billing returns no price, the function returns before assigning, so any earlier
            // monthlyPrices stays in place.
            monthlyPrices =
                billing.getGoodsPrice(ProductConfig.instance.primaryPlan()) ?: return@withContext null
            val prices = monthlyPrices!!.copyOf()
            // Normalises the amount to two decimals, for example "4.5" becomes "4.50".
            prices[0] = String.format("%.2f", prices[0]?.toFloat())
            createPrettySpan(prices).also { monthlyPrettyStr = it }
        }

    suspend fun getQuarterlyPrice(context: Context): SpannableStringBuilder? =
        withContext(Dispatchers.IO) {
            // 已经解析过
            if (quarterlyPrettyStr != null) return@withContext quarterlyPrettyStr
            val billing = BillFactory.getSubscribe(context) ?: return@withContext null
            quarterlyPrices =
                billing.getGoodsPrice(ProductConfig.instance.secondaryPlan())
                    ?: return@withContext null
            val prices = quarterlyPrices!!.copyOf()
            if (prices.isNotEmpty() && !prices[0].isNullOrEmpty()) {
                val raw = prices[0]!!.toFloat()
                // When per-month display is on, the amount is divided by three, for example 29.97
                // shows as 9.99.
                val div = if (SubscribeConfig.getInstance().showPerMonthPrice()) raw / 3 else raw
                prices[0] = String.format("%.2f", div)
            }
            createPrettySpan(prices).also { quarterlyPrettyStr = it }
        }


    // Retention Dialog：获取原价
    private suspend fun fetchRetentionOriginPrice(context: Context) {
        withContext(Dispatchers.IO) {
            val billing = BillFactory.getSubscribe(context) ?: return@withContext
            // Only a non-null result replaces originPrices, so a failed fetch keeps the previous
            // value.
            val prices = billing.getGoodsPrice(AppConfig.offerQuarterlyPlan)
            if (prices != null) {
                originPrices = prices
            }
        }
    }

    // Retention Dialog：获取折扣价
    private suspend fun fetchRetentionDiscountPrice(context: Context) {
        withContext(Dispatchers.IO) {
            val billing = BillFactory.getSubscribe(context) ?: return@withContext
            // Like the origin price, discountPrices changes only when billing returns a non-null
            // array.
            val priceArray = billing.getDiscountPrice(AppConfig.offerQuarterlyPlan)
            if (priceArray != null) {
                discountPrices = priceArray
            }
        }
    }

    /**
     * Formats the raw quarterly total from quarterlyPrices, never the per-month figure that
     * getQuarterlyPrice can show.
     */
    fun getQuarterlyPriceStr(): String? = formatPriceWithSymbol(quarterlyPrices)
}

/** SubRepository under the name the status and subscribe screens use. */
typealias SubscriptionManager = SubRepository
