/*
 * Passes activity pauses and resumes to a single listener as background and foreground calls. A
 * resume that arrives while no listener is attached is held in resumePending, and attachListener
 * delivers it once.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.os.Bundle

object ForegroundTracker : Application.ActivityLifecycleCallbacks {
    @JvmField
    var listener: ForegroundListener? = null
    @JvmField
    var resumePending: Boolean = false

    fun attachListener(listener: ForegroundListener?) {
        this.listener = listener
        // The flag is cleared before the call, so attaching a listener again later does not repeat
        // the held resume.
        if (listener != null && resumePending) {
            resumePending = false
            listener.onForeground()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        resumePending = false
        listener?.onBackground()
    }

    /**
     * With no listener, a resume is remembered for attachListener, while a pause with no listener
     * clears that remembered resume.
     */
    override fun onActivityResumed(activity: Activity) {
        listener?.let {
            it.onForeground()
        } ?: run { resumePending = true }
    }

    /**
     * Other lifecycle events are ignored.
     */
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
