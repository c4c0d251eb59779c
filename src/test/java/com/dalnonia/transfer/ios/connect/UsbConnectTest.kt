package com.dalnonia.transfer.ios.connect

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.TextView
import com.dalnonia.host.IPhoneStandIn
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.ios.ui.transfer.UsbConnectActivity
import com.dalnonia.transfer.iosandroid.ui.ConnectSuccessiOSActivity
import com.dalnonia.transfer.iosandroid.ui.UsbConnectiOSActivity
import java.io.File
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import unnamed.AppPrefs
import unnamed.MessengerApp
import unnamed.OnConnectStateChangeListener

/** The iPhone on USB as the connect screens and UsbConnectManager meet it. */
@RunWith(RobolectricTestRunner::class)
class UsbConnectTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val driver by lazy { AppDriver() }

    @Before
    fun setUp() {
        TestApp.markLaterRun()
    }

    @Test
    fun attachedIPhoneIsFoundAndItsUdidRead() {
        driver.open(UsbConnectiOSActivity::class.java)
        IPhoneStandIn.plugIn(app, tmp.newFolder("iphone"))
        assertTrue(driver.waitFor(ConnectSuccessiOSActivity::class.java))
        driver.report()
        assertEquals(IPhoneStandIn.TEST_UDID, UsbConnectManager.getInstance().getUdid())
        assertTrue(File(unnamed.AppConfig.usbInitDir, "lockdown/${IPhoneStandIn.TEST_UDID}.plist").isFile)
    }

    @Test
    fun detachShowsTheDialogAndDisablesNextUntilTheIPhoneIsBack() {
        driver.open(UsbConnectActivity::class.java)
        val device = IPhoneStandIn.plugIn(app, tmp.newFolder("iphone"))
        val next = driver.find("next") as TextView
        assertTrue(until { next.isEnabled })

        IPhoneStandIn.detach(app, device)
        driver.idle()
        driver.report()
        assertTrue(driver.texts().contains("“iPhone” was disconnected. Connect it again to go on."))
        assertFalse(next.isEnabled)

        driver.pass(500)
        IPhoneStandIn.attach(app)
        assertTrue(until { next.isEnabled })
        assertTrue(driver.find("tv_detach_content") == null)

        // Once the screen is left, the iPhone coming and going no longer reaches it.
        val screen = driver.top
        while (!screen.isDestroyed) driver.back()
        IPhoneStandIn.detach(app, device)
        driver.pass(500)
        ShadowToast.reset()
        IPhoneStandIn.attach(app)
        assertFalse(until(3000) { ShadowToast.shownToastCount() > 0 })
    }

    @Test
    fun permissionRefusedShowsTheFailureAndAGrantLaterConnects() {
        driver.open(UsbConnectiOSActivity::class.java)
        IPhoneStandIn.prepare(tmp.newFolder("iphone"))
        val device = IPhoneStandIn.attach(app, granted = false)
        driver.pass(500)
        // The system's permission dialog fills its answer into the mutable PendingIntent the app gave it.
        answerPermission(device, granted = false)
        assertEquals("Could not connect. Please try again.", ShadowToast.getTextOfLatestToast())
        assertTrue(driver.top is UsbConnectiOSActivity)

        answerPermission(device, granted = true)
        assertTrue(driver.waitFor(ConnectSuccessiOSActivity::class.java))
    }

    @Test
    fun iPhoneThatCannotBeAddedShowsTheFailedPanel() {
        driver.open(UsbConnectActivity::class.java)
        val iphone = IPhoneStandIn.prepare(tmp.newFolder("iphone"))
        IPhoneStandIn.attach(app)
        // The device is on the bus, but the USB layer cannot reach the iPhone behind it.
        File(iphone, "device.properties").delete()
        assertTrue(until { driver.find("usb_connect_failed_sv")?.visibility == View.VISIBLE })
        assertEquals(View.GONE, driver.find("usb_connect_guide_sv")!!.visibility)
        assertFalse((driver.find("next") as TextView).isEnabled)
    }

    @Test
    fun messengerMissingOnTheIPhoneAsksToInstallItFirst() {
        AppPrefs.instance.saveRestoreApp(app, MessengerApp.WABusiness)
        driver.open(UsbConnectiOSActivity::class.java)
        // The iPhone holds WhatsApp only; the flow restores WhatsApp Business.
        IPhoneStandIn.plugIn(app, tmp.newFolder("iphone"), modes = listOf(0))
        assertTrue(until { driver.find("btn_install_empty") != null })
        driver.report()
        assertTrue(driver.texts().any { it.startsWith("WhatsApp Business is not installed on the iPhone") })
        driver.tap("btn_install_empty")
        assertTrue(driver.waitFor(ConnectSuccessiOSActivity::class.java))
    }

    @Test
    fun phonesThatTurnOtgOffShowTheOtgGuideFirst() {
        ShadowBuild.setBrand("OPPO")
        driver.open(UsbConnectiOSActivity::class.java)
        assertTrue(driver.texts().any { it.startsWith("On OPPO phones the OTG connection turns itself off.") })
        driver.tap("btn_oppo_guide_btn")
        assertTrue(driver.find("otg_switch_notice_tv") == null)
    }

    @Test
    fun anotherIPhoneAfterTheFirstIsReportedWithBothUdids() {
        val events = Collections.synchronizedList(ArrayList<String>())
        val manager = UsbConnectManager.getInstance()
        manager.init(MessengerApp.WhatsApp.value)
        manager.registerOnConnectStateChangeListener(recorder(events))
        val first = IPhoneStandIn.plugIn(app, tmp.newFolder("first"))
        assertTrue(until { manager.isConnected() && manager.getUdid() == IPhoneStandIn.TEST_UDID })

        IPhoneStandIn.detach(app, first)
        assertTrue(until { "detached iPhone" in events })
        driver.pass(500)
        IPhoneStandIn.prepare(tmp.newFolder("second"), udid = "00008101-000E12345678901E")
        IPhoneStandIn.attach(app)
        assertTrue(until { "change ${IPhoneStandIn.TEST_UDID} 00008101-000E12345678901E true" in events })
        assertEquals("00008101-000E12345678901E", manager.getUdid())
    }

    private fun answerPermission(device: UsbDevice, granted: Boolean) {
        val asked = PendingIntent.getBroadcast(app, 0,
            Intent(UsbConnectManager.getInstance().usbPermissionAction)
                .setComponent(ComponentName(app, UsbConnectReceiver::class.java)),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        asked.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        driver.pass(300)
    }

    private fun until(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            driver.pass(100)
        }
        return condition()
    }

    private fun recorder(events: MutableList<String>) = object : OnConnectStateChangeListener {
        override fun onAttached() { events += "attached" }
        override fun onRequest() { events += "request" }
        override fun onRefuse() { events += "refused" }
        override fun onSuccess(uuid: String, isUnlock: Boolean) { events += "success $uuid $isUnlock" }
        override fun onFailed(error: Int) { events += "failed $error" }
        override fun onDeviceChange(uuid1: String, uuid2: String, isUnlock: Boolean) { events += "change $uuid1 $uuid2 $isUnlock" }
        override fun onDetached(name: String) { events += "detached $name" }
    }
}
