package unnamed

import android.content.Context
import android.widget.TextView

/**
 * Styles a highlighted button's label with the app's blue-green gradient text.
 */
object ButtonHelper {
    fun styleButton(context: Context, view: TextView) {
        TextGradient.applyGradient(view, 0x2ECEB3, 0x2497D8)
    }
}
