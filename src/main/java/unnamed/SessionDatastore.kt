/*
 * Declares storage for the current session id; the shared instance is fetched as a component of
 * the default Firebase app.
 */
package unnamed

import com.google.firebase.Firebase
import com.google.firebase.app

interface SessionDatastore {
    val sessionId: String?
    fun updateSessionId(sessionId: String)
    companion object Companion {
        val instance: SessionDatastore
            get() = Firebase.app[SessionDatastore::class.java]
    }
}
