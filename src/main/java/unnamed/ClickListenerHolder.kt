package unnamed

import android.view.View

/** A page that reports taps on its content to the screen holding it. */
interface ClickListenerHolder {
    fun setClickListener(listener: ((View) -> Unit)?) = setViewClickCallback(listener)
    fun setViewClickCallback(callback: ((View) -> Unit)?) {}
}
