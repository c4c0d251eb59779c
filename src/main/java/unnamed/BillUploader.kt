package unnamed

import android.content.Context
import android.util.Base64
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.dalnonia.gpay.model.OrderInfo
import com.dalnonia.gpay.model.Receipt
import com.dalnonia.transfer.common.model.AfModel
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Reports purchased orders, together with attribution data (AppsFlyer id,
 * advertising id, build version), to the order API.
 */
object BillUploader {

    /**
     * Reported as the app version no matter what versionName the installed package has.
     */
    private const val SHIPPED_BUILD_LABEL = "2.7.6"

    /**
     * Builds the attribution snapshot sent alongside every reported bill.
     */
    fun buildModel(ctx: Context): AfModel {
        val model = AfModel()
        model.setAppsflyerId(AppsFlyerTracker.getAppsFlyerId(ctx))
        // Play services rejects this call on the main thread; report() reaches it only from a
        // Dispatchers.Default coroutine.
        val info = AdvertisingIdClient.getAdvertisingIdInfo(ctx)
        model.setAdvertisingId(info.id)
        model.setAppVersionName(SHIPPED_BUILD_LABEL)
        return model
    }

    /**
     * Translates the plan (its base plan id) into the backend's goods id.
     * Several client plans collapse onto a single backend listing. Returns null
     * for plans that are not listed.
     */
    fun mapProductId(productId: String?): String? {
        // Rebuilt on every call.
        val backendIds: MutableMap<String?, String> = mutableMapOf()
        backendIds["p1y"] = "102982"
        backendIds[AppConfig.monthlyPlanSub.basePlanId] = "102983"
        backendIds[AppConfig.promoMonthlyPlan.basePlanId] = "102983"
        backendIds[AppConfig.quarterlyPlanSub.basePlanId] = "103399"
        backendIds[AppConfig.promoQuarterlyPlan.basePlanId] = "103399"
        backendIds[AppConfig.offerQuarterlyPlan.basePlanId] = "103399"
        return if (backendIds.containsKey(productId)) backendIds[productId] else null
    }

    /**
     * Reports every order of [orderList] to the order API, one request per
     * order, on a background coroutine.
     */
    @DelicateCoroutinesApi
    fun report(context: Context, orderList: List<OrderInfo>, goods: OrderGoods) {
        // GlobalScope ties the work to no caller lifecycle, so reporting continues after the
        // caller is gone and nothing cancels it.
        GlobalScope.launch(Dispatchers.Default) {
            for (order in orderList) {
                // Base URL and header are set on the shared client before every request.
                ApiClient.instance().setBaseUrl(AppConfig.apiBaseUrl, false)
                ApiClient.instance().addHeader("Content-Type", "application/json")
                val gson = GsonFactory().setup().build()
                val body: MutableMap<String, Any?> = mutableMapOf()
                body["pid"] = "3293"
                // A null id or token is sent as an empty string, not omitted.
                body["platform_oid"] = order.orderId ?: ""
                body["order_token"] = order.token ?: ""
                // The goods id comes from goods, not the order, so every order in the list reports
                // the same goods id; an unlisted SKU sends "".
                val skuMapped = mapProductId(goods.goodsName) ?: ""
                body["goods_id"] = skuMapped
                body["is_merge_auth"] = 0
                val bill = BillFactory.getSubscribe(context)
                // Price and currency of the goods; defaults are used when they
                // are not available.
                val priceCurrency = bill?.getGoodsPrice(goods)
                // Falls back to "14.99" and "USD" when there is no bill, the result does not hold
                // exactly two entries, or the entry is null.
                val price = if (!(priceCurrency == null || priceCurrency.size != 2)) priceCurrency[0] ?: "14.99" else "14.99"
                body["goods_price"] = price
                val currency = if (!(priceCurrency == null || priceCurrency.size != 2)) priceCurrency[1] ?: "USD" else "USD"
                body["currency"] = currency
                val uuid = AppPrefs.lazyInstance.getOrCreateUuid(context)
                body["uuid"] = uuid
                // Strip the escaping so the receipt is embedded as a JSON object
                // rather than a string, then base64 the bytes.
                val replaced = order.json?.replace("\\", "")
                // Gson writes the receipt as a quoted string, e.g.
                // {"receipt":"{...}","signature":...}; the replacements unquote it to
                // {"receipt":{...},"signature":...}.
                val receipt = gson.toJson(Receipt(replaced, order.signature))
                val transformed = receipt?.replace("\\", "")
                    ?.replace("{\"receipt\":\"{", "{\"receipt\":{")
                    ?.replace("}\",\"signature", "},\"signature")
                    ?.replace("\\", "")
                val receiptBytes = transformed?.toByteArray(Charsets.UTF_8)
                // Base64.DEFAULT breaks lines every 76 characters, so newlines are removed to keep
                // one unbroken value.
                val receiptB64 = Base64.encodeToString(receiptBytes, Base64.DEFAULT)
                    .replace("\n", "")
                body["receipt"] = receiptB64
                body["appsflyer_param"] = gson.toJson(buildModel(context))
                val resp = ApiClient.instance().post("api/v3/report-order", body)
                val statusCode = resp?.resolveCode()
                // statusCode is null when no response object came back.
                LogReporter.submitIosLog("report bill $statusCode")
            }
        }
    }
}
