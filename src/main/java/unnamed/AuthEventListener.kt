package unnamed

/**
 * Events of the phone-number key step: the number was sent for a code, a key arrived, the step
 * was given up. The callers' names point at the same three events.
 */
interface AuthEventListener {
    fun onPhoneSubmitted(country: String, phone: String)
    fun onAuthSuccess(keyPath: String)
    fun onAuthCancelled()

    fun onPhoneAuthFailed(country: String, phone: String) = onPhoneSubmitted(country, phone)
    fun onKeyReceived(keyPath: String) = onAuthSuccess(keyPath)
    fun onKeyError() = onAuthCancelled()
}
