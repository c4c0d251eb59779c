/*
 * Receives every purchase update from the billing client and passes the result and purchase list
 * to the listener held by ClientController. When no listener is set, the update is dropped.
 */
package unnamed

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener as BillingPurchasesUpdatedListener

object PurchasesListener : BillingPurchasesUpdatedListener {
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchaseList: List<Purchase>?
    ) {
        ClientController.onPurchaseListener
            ?.onPurchase(
                billingResult,
                purchaseList
            )
    }
}
