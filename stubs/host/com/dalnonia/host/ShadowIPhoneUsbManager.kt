// Stand-in for the USB host side of the phone (android.hardware.usb.UsbManager) under Robolectric:
// the stand-in iPhone (see IPhone) is listed as an attached Apple device, with the app's permission
// granted, for as long as its folder exists and it is plugged in. It is given to Robolectric's own
// USB manager shadow through ShadowUsbManager.addOrUpdateUsbDevice. plugIn / plugOut attach and
// detach it and send the broadcasts the system sends.
package com.dalnonia.host

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(UsbManager::class)
class ShadowIPhoneUsbManager : ShadowUsbManager() {

    @Implementation
    override fun getDeviceList(): java.util.HashMap<String, UsbDevice> {
        val device = device()
        if (IPhone.attached) {
            if (super.getDeviceList()[device.deviceName] == null) addOrUpdateUsbDevice(device, true)
        } else {
            removeUsbDevice(device)
        }
        return super.getDeviceList()
    }

    companion object {
        private const val APPLE_VENDOR_ID = 0x05AC
        private const val IPHONE_PRODUCT_ID = 0x12A8
        private var cached: UsbDevice? = null

        /** The UsbDevice the iPhone shows as. */
        @JvmStatic
        @Synchronized
        fun device(): UsbDevice {
            cached?.takeIf { it.productName == IPhone.productName }?.let { return it }
            val serialReader = Class.forName("android.hardware.usb.IUsbSerialReader")
            val device = ReflectionHelpers.callConstructor(
                UsbDevice::class.java,
                ClassParameter.from(String::class.java, "/dev/bus/usb/001/002"),
                ClassParameter.from(Int::class.javaPrimitiveType, APPLE_VENDOR_ID),
                ClassParameter.from(Int::class.javaPrimitiveType, IPHONE_PRODUCT_ID),
                ClassParameter.from(Int::class.javaPrimitiveType, 0),
                ClassParameter.from(Int::class.javaPrimitiveType, 0),
                ClassParameter.from(Int::class.javaPrimitiveType, 0),
                ClassParameter.from(String::class.java, "Apple Inc."),
                ClassParameter.from(String::class.java, IPhone.productName),
                ClassParameter.from(String::class.java, "1.0"),
                ClassParameter.from(Array<UsbConfiguration>::class.java, arrayOf<UsbConfiguration>()),
                ClassParameter.from(serialReader, serialNumber(serialReader)),
                ClassParameter.from(Boolean::class.javaPrimitiveType, false),
                ClassParameter.from(Boolean::class.javaPrimitiveType, false),
                ClassParameter.from(Boolean::class.javaPrimitiveType, false),
                ClassParameter.from(Boolean::class.javaPrimitiveType, false),
                ClassParameter.from(Boolean::class.javaPrimitiveType, false)
            )
            cached = device
            return device
        }

        /** The device's serial number source: it answers the iPhone's UDID. */
        private fun serialNumber(type: Class<*>): Any =
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
                if (method.name == "getSerial") IPhone.udid else null
            }

        /** Plugs the iPhone in: it is listed again and the system's attach broadcast is sent. */
        @JvmStatic
        fun plugIn(context: Context) {
            IPhone.plugged = true
            context.sendBroadcast(
                Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(context.packageName)
                    .putExtra(UsbManager.EXTRA_DEVICE, device())
            )
        }

        /** Pulls the cable: the iPhone is no longer listed and the detach broadcast is sent. */
        @JvmStatic
        fun plugOut(context: Context) {
            IPhone.plugged = false
            context.sendBroadcast(
                Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).setPackage(context.packageName)
                    .putExtra(UsbManager.EXTRA_DEVICE, device())
            )
        }

        @Resetter
        @JvmStatic
        fun resetStandIn() {
            cached = null
            IPhone.reset()
            ShadowUsbManager.reset()
        }
    }
}
