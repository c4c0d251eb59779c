/*
 * Shows each Wi-Fi P2P peer as a list row with its name and status text, or a spinning loader
 * while the peer is invited. A connected peer's row is drawn selected, with blue status text.
 * Tapping a row that is neither connected nor invited starts a connection through WifiP2pHelper.
 * The outcome is logged, and a failure also opens a dialog naming the device. The spinner animator
 * follows the row's window attach state through a listener kept in the item view's tag, so a
 * recycled row first stops the previous binding's animator before starting its own.
 */
package com.dalnonia.transfer.android.adapter

import android.animation.ObjectAnimator
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import unnamed.Analytics
import unnamed.DeviceStatusText
import unnamed.PlatformType
import unnamed.WifiP2pHelper

class DeviceAdapter(data: MutableList<WifiP2pDevice>?) :
        BaseQuickAdapter<WifiP2pDevice, BaseViewHolder>(R.layout.item_p2p_device, data) {

    /**
     * Set to true 500 ms after each connect tap; nothing in this class sets it back to false.
     */
    var canRetry: Boolean = false

    override fun convert(helper: BaseViewHolder, device: WifiP2pDevice) {
        helper.getView<TextView>(R.id.tv_device_name).text = device.deviceName

        val tvStatus = helper.getView<TextView>(R.id.tv_device_status)
        tvStatus.text = DeviceStatusText.getStatusText(helper.itemView.context, device.status)
        val connectProgress = helper.getView<ImageView>(R.id.iv_connect_loading)
        // A fresh animator is built on every bind. It turns the loader one full turn every 2000 ms
        // at constant speed and repeats until the attach listener cancels it.
        val animator =
                ObjectAnimator.ofFloat(connectProgress, "rotation", 0f, 360f)
        animator.duration = 2000
        animator.interpolator = LinearInterpolator()
        animator.repeatCount = ObjectAnimator.INFINITE
        // While the peer is invited, the loader takes the status text's place; every other status
        // shows the text and hides the loader.
        if (device.status == WifiP2pDevice.INVITED) {
            tvStatus.visibility = View.GONE
            connectProgress.visibility = View.VISIBLE
        } else {
            tvStatus.visibility = View.VISIBLE
            connectProgress.visibility = View.GONE
            // Connected rows are marked selected and coloured blue; other non-invited rows are
            // unselected and use the unselected text colour.
            if (device.status == WifiP2pDevice.CONNECTED) {
                helper.itemView.isSelected = true
                tvStatus.setTextColor(context.resources.getColor(R.color.light_blue))
            } else {
                helper.itemView.isSelected = false
                tvStatus.setTextColor(context.resources.getColor(R.color.text_unselect))
            }
        }
        // The click listener is replaced on each bind, so it always acts on the device bound last.
        helper.itemView.setOnClickListener {
            when (device.status) {
                WifiP2pDevice.CONNECTED, WifiP2pDevice.INVITED -> {
                    //doNothing
                }
                else -> {
                    // Posted on the tapped view, so the flag flips only while that view is still
                    // attached.
                    it.postDelayed({
                        canRetry = true
                    }, 500)
                    val sendListener = object : WifiP2pManager.ActionListener {
                        override fun onSuccess() {
                            Analytics.logFunctionEvent(context, PlatformType.Android, "Send_Success", "")
                        }

                        // The code is the failure reason passed by WifiP2pManager. It is logged as
                        // text after the dialog is shown.
                        override fun onFailure(code: Int) {
                            showDeviceFailure(device.deviceName)
                            Analytics.logFunctionEvent(context, PlatformType.Android, "Send_Failure", "$code")
                        }
                    }
                    WifiP2pHelper.connect(device, sendListener)
                }
            }
        }

        (helper.itemView.getTag(R.id.iv_connect_loading) as? View.OnAttachStateChangeListener)?.let {
            helper.itemView.removeOnAttachStateChangeListener(it)
            it.onViewDetachedFromWindow(helper.itemView)
        }
        val attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                animator.start()
            }

            override fun onViewDetachedFromWindow(v: View) {
                animator.cancel()
            }

        }
        // Kept so the next bind of this row can find it and remove it.
        helper.itemView.setTag(R.id.iv_connect_loading, attachListener)
        helper.itemView.addOnAttachStateChangeListener(attachListener)
        // A listener added to a view that is already attached gets no attach event until the next
        // attach, so the animator is started here directly.
        if (helper.itemView.isAttachedToWindow) {
            animator.start()
        }

    }

    /**
     * uuid receives the peer's device name, which fills the message. The adapter's context must be
     * a FragmentActivity, or the cast fails.
     */
    private fun showDeviceFailure(uuid: String) {
        val dialogView: View = View.inflate(context, R.layout.dialog_wifi_connect_fail, null)
        val dialog = BaseDialog.Builder(context as FragmentActivity)
                .setView(dialogView)
                .build()
        val mTvConnectFail = dialogView.findViewById<TextView>(R.id.tv_connect_fail)
        mTvConnectFail.text = context.getString(R.string.wifi_connect_fail_content, uuid)
        val btnConnectFail: Button = dialogView.findViewById(R.id.btn_connect_fail)
        btnConnectFail.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }


}
