/*
 * Turns the billing connection callbacks into the result of the suspended connectClient call. A
 * finished setup resumes it with the response code, and a disconnect resumes it with -1.
 */
package unnamed

import com.android.billingclient.api.BillingClientStateListener as BillingConnectListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ConnectCallback(
    private val continuation: CancellableContinuation<Int>
) : BillingConnectListener {

    override fun onBillingSetupFinished(
        billingResult: BillingResult
    ) {
        // The isActive check prevents resuming twice, for example on a disconnect after setup or
        // on a cancelled coroutine.
        if (continuation.isActive) {
            continuation.resume(billingResult.responseCode)
        }
    }

    override fun onBillingServiceDisconnected() {
        if (continuation.isActive) {
            continuation.resume(-1)
        }
    }
}
