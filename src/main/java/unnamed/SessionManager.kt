package unnamed

/**
 * What this run of the app knows about the phone-number account: whether the number was verified
 * in the app, so the next code can be asked for in the app instead of by SMS.
 */
class SessionManager private constructor() {
    var isVerified = false

    companion object {
        private val instance = SessionManager()
        fun getInstance() = instance
    }
}
