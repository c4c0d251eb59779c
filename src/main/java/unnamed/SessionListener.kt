/*
 * Declares a session subscriber with its type, an enabled flag, and a callback that receives the
 * session id.
 */
package unnamed

interface SessionListener {
    val sessionType: SessionType
    val isEnabled: Boolean
    fun onSession(details: SessionDetails)

    data class SessionDetails(
        val sessionId: String
    )

    enum class SessionType {
        CRASHLYTICS,
        PERFORMANCE,
        MATT_SAYS_HI;
    }
}
