/*
 * Shows the receive-side Wi-Fi connection screen. A ripple animation runs from onViewCreated until
 * onDestroy, and updateConnectState rewrites the status label. The retry and quit buttons forward
 * to the hosting WifiReceiveActivity and log an analytics event, so the fragment must be hosted by
 * that activity or the casts fail. updateConnectState should be called only after onViewCreated
 * has run, because it writes to the lateinit tvState.
 */
package com.dalnonia.transfer.android.receive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.widget.RippleView
import unnamed.Analytics

class ConnectFragment : Fragment() {

    /**
     * Assigned and started in onViewCreated and stopped in onDestroy, so it is unset before the
     * view exists.
     */
    lateinit var rippleView: RippleView
    lateinit var tvState : TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_connect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tvState = view.findViewById(R.id.tv_connect_status)

        rippleView = view.findViewById(R.id.ripple_wifi_connect)
        rippleView.startRipple()

        view.findViewById<Button>(R.id.btn_connect_retry).setOnClickListener(object : View.OnClickListener{
            // The activity performs the retry; this fragment only records the click under the
            // "Transfer_to_Android" category.
            override fun onClick(view: View) {
                (activity as WifiReceiveActivity).retryConnection()
                Analytics.getInstance().trackEvent(context, "Transfer_to_Android", "Receive_retry_click", "")
            }
        })

        view.findViewById<Button>(R.id.btn_connect_dropout).setOnClickListener(object : View.OnClickListener{
            // Leaving the receive flow is handled entirely by the activity's quitReceive.
            override fun onClick(view: View) {
                (activity as WifiReceiveActivity).quitReceive()
                Analytics.getInstance().trackEvent(context, "Transfer_to_Android", "Receive_out_click", "")
            }
        })
    }

    override fun onDestroy() {
        // Ends the animation started in onViewCreated before the fragment is destroyed.
        rippleView.stopRipple()
        super.onDestroy()
    }

    // 0 = connected, 2 = failed, any other code = still connecting
    fun updateConnectState(code : Int) {
        // getString and resources need an attached context, so calls made while detached are
        // ignored.
        if (context == null) {
            return
        }

        // For example, code 2 sets red "failed" text and logs "connect_failed", while code 1 falls
        // to the else branch, showing black "connecting" text with no event.
        when (code) {
            0 -> {
                tvState.text = getString(R.string.usb_connect_success)
                tvState.setTextColor(resources.getColor(R.color.light_blue))
                Analytics.getInstance().trackEvent(context, "Transfer_to_Android", "Receive_connect_state", "connect_success")
            }
            2 -> {
                tvState.text = getString(R.string.usb_connect_failed)
                tvState.setTextColor(resources.getColor(R.color.text_red_color))
                Analytics.getInstance().trackEvent(context, "Transfer_to_Android", "Receive_connect_state", "connect_failed")
            }
            else -> {
                tvState.text = getString(R.string.connecting)
                tvState.setTextColor(resources.getColor(R.color.black))
            }
        }
    }
}
