package unnamed

import android.content.Context
import com.dalnonia.gpay.model.OrderInfo

/**
 * Whether this user has paid: the store holds a purchase of one of the app's subscriptions.
 */
class PremiumStatusRepository private constructor() {

    /** The order of the first subscription the store reports as bought, or null. */
    suspend fun getOrderInfo(context: Context): OrderInfo? {
        val bill = BillFactory.getSubscribe(context) ?: return null
        for (goods in listOf(AppConfig.monthlyPlanSub, AppConfig.promoMonthlyPlan)) {
            bill.getOrderInfo(goods)?.let { return it }
        }
        return null
    }

    suspend fun isPremium(context: Context): Boolean = getOrderInfo(context) != null

    companion object {
        @get:JvmName("sharedInstance")
        val instance = PremiumStatusRepository()

        fun instance() = instance

        fun getInstance() = instance
    }
}
