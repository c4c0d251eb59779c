/*
 * Static entry points that hand off to WindowInfoTracker to get a tracker for a Context and to
 * replace or reset the decorator applied to trackers.
 */
package unnamed

import android.content.Context
import androidx.annotation.RestrictTo
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator

object WindowTrackers {
    init {
        // Touches the companion so it is initialized when this object loads.
        WindowInfoTracker.Companion
    }

    @JvmStatic
    fun windowInfoTracker(context: Context): WindowInfoTracker {
        return WindowInfoTracker.getOrCreate(context)
    }

    /**
     * The decorator applies to trackers obtained by later windowInfoTracker calls until
     * resetDecorator restores the default.
     */
    @JvmStatic
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun overrideDecorator(decorator: WindowInfoTrackerDecorator) {
        WindowInfoTracker.overrideDecorator(decorator)
    }

    @JvmStatic
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun resetDecorator() {
        WindowInfoTracker.reset()
    }
}
