/*
 * Routes USB system broadcasts to the shared UsbConnectManager: an attach triggers reconnect, a
 * detach reports the device's product name, and the manager's own permission action hands the
 * intent to onPermissionResult. Other actions are ignored.
 */
package com.dalnonia.transfer.ios.connect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.text.TextUtils

class UsbConnectReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        when (action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                UsbConnectManager.getInstance().reconnect()
            }
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                val extra = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                val name = extra?.productName
                // A missing or empty product name falls back to "iPhone", so notifyDisconnected
                // always gets a non-empty name.
                val deviceName = if (TextUtils.isEmpty(name)) {
                    "iPhone"
                } else {
                    name
                }
                UsbConnectManager.getInstance().notifyDisconnected(deviceName)
            }
            UsbConnectManager.getInstance().usbPermissionAction -> {
                UsbConnectManager.getInstance()
                    .onPermissionResult(intent)
            }
        }
    }
}
