/*
 * Shows the connection state on the receiving side. The layout is inflated at construction and its
 * status text view is kept. setStatus then changes that text and its colour according to the
 * status code.
 */
package com.dalnonia.transfer.android.receive

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.widget.RippleView

class ReceiveConnectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Set once in init; setStatus reaches it through safe calls, so a layout without this id
     * leaves status changes silently ignored.
     */
    private var statusView: TextView? = null

    init {
        val view = View.inflate(context, R.layout.view_receive_connect, this)
        statusView = view.findViewById(R.id.tv_connect_status)
        val ripple = view.findViewById<RippleView>(R.id.ripple_wifi_connect)
    }

    // 0: connected, 2: connection failed, anything else: still connecting
    fun setStatus(status: Int) {
        if (context == null) return
        // For example, setStatus(2) shows the failure string in red, while setStatus(1) or any
        // other code besides 0 and 2 shows the connecting string in black.
        when (status) {
            0 -> {
                statusView?.text = context.getString(R.string.usb_connect_success)
                statusView?.setTextColor(resources.getColor(R.color.light_blue))
            }
            2 -> {
                statusView?.text = context.getString(R.string.usb_connect_failed)
                statusView?.setTextColor(resources.getColor(R.color.text_red_color))
            }
            else -> {
                statusView?.text = context.getString(R.string.connecting)
                statusView?.setTextColor(resources.getColor(R.color.black))
            }
        }
    }
}
