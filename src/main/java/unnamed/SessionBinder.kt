/*
 * Binds a service using a Messenger; the companion resolves the implementation from
 * FirebaseComponents anew on each access of sessionBinder.
 */
package unnamed

import android.content.ServiceConnection
import android.os.Messenger

interface SessionBinder {
    fun bindService(messenger: Messenger, serviceConnection: ServiceConnection)

    companion object SessionBinderHolder {
        val sessionBinder: SessionBinder
            get() = FirebaseComponents.getApp(DefaultAppHolder.INSTANCE).get(SessionBinder::class.java)
    }
}
