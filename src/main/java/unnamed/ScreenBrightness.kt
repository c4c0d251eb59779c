/*
 * Adjusts the brightness of one Activity's window and keeps its screen on; a null activity or
 * window makes every call do nothing.
 */
package unnamed

import android.app.Activity
import android.view.WindowManager
import androidx.annotation.IntRange

object ScreenBrightness {
    fun enableKeepScreenOn(activity: Activity?) {
        // 20 on the 0–255 scale becomes 20 / 255 ≈ 0.078, a dim window.
        setBrightness(activity, 20)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun resetBrightness(activity: Activity?) {
        val layoutParams = activity?.window?.attributes
        layoutParams?.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        // The changed attributes must be assigned back for the window to apply them.
        activity?.window?.attributes = layoutParams
    }

    // [0,255]
    fun setBrightness(activity: Activity?, @IntRange(from = 0, to = 255) brightness: Int) {
        val lp = activity?.window?.attributes
        lp?.screenBrightness = brightness / 255.0F
        activity?.window?.attributes = lp
    }
}
