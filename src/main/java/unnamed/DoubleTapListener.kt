package unnamed

import android.view.MotionEvent
import android.view.View

class DoubleTapListener : View.OnTouchListener {

    var delayMillis: Long = 250

    var listener: TapListener? = null

    interface TapListener {
        fun onSingleTap(v:View)
        fun onDoubleTap(v:View)
    }

    private var lastTapTime: Long = 0

    private var tapCount = 0

    override fun onTouch(v: View, event: MotionEvent): Boolean {

        if (event.actionMasked == MotionEvent.ACTION_UP) {
            // The first tap schedules a check. That check dispatches on the count and
            // resets it, so two taps within delayMillis give one double tap and three give
            // nothing.
            tapCount++
            lastTapTime = System.currentTimeMillis()

            if (tapCount == 1) v.postDelayed({
                if (tapCount == 1) {
                    listener?.onSingleTap(v)
                } else if (tapCount == 2) {
                    listener?.onDoubleTap(v)
                }
                tapCount = 0
                v.handler?.removeCallbacksAndMessages(this)
            }, delayMillis)
        }

        // Every touch event is consumed.
        return true
    }
}
