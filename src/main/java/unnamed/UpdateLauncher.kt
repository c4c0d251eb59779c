package unnamed

import android.app.Activity

/**
 * Opens the app's store page, where the newer version is installed.
 */
object UpdateLauncher {
    fun openUpdatePage(activity: Activity) {
        AppLauncher.launchStore(activity)
    }
}
