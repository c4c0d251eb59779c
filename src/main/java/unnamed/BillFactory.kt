/*
 * Hands out one cached SubscribeImpl, but only while checkSubscribe is true; otherwise it returns
 * null. The other calls pass straight through to ClientController.
 */
package unnamed

import android.content.Context

object BillFactory {
    private var bill: Bill? = null

    suspend fun getSubscribe(context: Context): Bill? {
        if (!checkSubscribe(context)) {
            return null
        }

        // The first connected call creates the instance, and later calls reuse it even when given
        // a different context.
        if (bill == null) {
            bill = SubscribeImpl(context)
        }
        return bill
    }

    suspend fun getCount(context: Context): Int {
        return ClientController.connectClient(context)
    }

    suspend fun checkSubscribe(context: Context): Boolean {
        return ClientController.isConnect(context)
    }

    fun isGpayReady(): Boolean {
        return ClientController.isSupported()
    }
}
