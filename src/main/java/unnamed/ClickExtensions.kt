package unnamed

import android.view.View
import android.widget.TextView

/** Taps closer together than this on one view count as one. */
private const val CLICK_INTERVAL_MS = 500L

/**
 * A click listener that ignores a tap coming within [CLICK_INTERVAL_MS] of the last one it let
 * through, so a double tap does not open a screen twice.
 */
fun View.onClick(action: (View) -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (now - last >= CLICK_INTERVAL_MS) {
            last = now
            action(it)
        }
    }
}

fun View.setOnSingleClickListener(action: (View) -> Unit) = onClick(action)

fun View.setDebouncedClickListener(action: (View) -> Unit) = onClick(action)

fun View.clickWithDebounce(action: (View) -> Unit) = onClick(action)

/** Draws the text with a horizontal gradient from [startColor] to [endColor]. */
fun TextView.applyGradient(startColor: Int, endColor: Int) = TextGradient.applyGradient(this, startColor, endColor)
