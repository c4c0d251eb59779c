package unnamed

/**
 * Outcome of the sender's transfer screen, reported to its activity.
 */
interface TransferCallback {
    fun onRetry()
    fun onFailed()
    fun onSuccess()
}
