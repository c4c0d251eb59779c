package com.dalnonia.transfer.android.receive

import android.content.pm.PackageInfo
import com.dalnonia.host.ShadowWifiDirect
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.android.ReceivingPhone
import com.dalnonia.transfer.main.MainActivity
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ByteArrays
import unnamed.DeviceRole
import unnamed.Event
import unnamed.EventListener
import unnamed.FileModel
import unnamed.FileSender
import unnamed.ServerEndpoint
import unnamed.SocketCreator
import unnamed.TransferListener

/**
 * The receiving phone's screen, the other phone played by this test with the app's own socket
 * classes: the uninstall step while WhatsApp is still installed, and a receive that falls short of
 * the announced size shown as failed, not complete.
 */
@RunWith(RobolectricTestRunner::class)
class WifiReceiveActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private var sender: SocketCreator? = null
    private var driver: AppDriver? = null

    @After
    fun tearDown() {
        // The screen closes as the user leaves it, so its server socket does not outlive the test.
        driver?.run { top.finish(); idle() }
        sender?.disconnect()
        ShadowWifiDirect.resetStandIn()
        listOf("port", "owner", "peer", "name").forEach { System.clearProperty("transfer.p2p.$it") }
    }

    @Test
    fun asksToUninstallThenShowsAShortReceiveAsFailed() {
        TestApp.resetStore()
        TestApp.markLaterRun()
        ShadowWifiDirect.resetStandIn()
        val storage = tmp.newFolder()
        File(storage, "Android/media").mkdirs()
        val port = ServerSocket(0).use { it.localPort }
        mapOf("transfer.storage" to storage.path, "transfer.p2p.port" to "$port", "transfer.p2p.owner" to "true",
            "transfer.p2p.peer" to "127.0.0.1:1", "transfer.p2p.name" to "Receiving phone").forEach(System::setProperty)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })

        val driver = AppDriver().also { this.driver = it }.answer(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE) {
            android.app.Activity.RESULT_OK to android.content.Intent().setData(ReceivingPhone.mediaTree())
        }
        driver.open(MainActivity::class.java)
        driver.tap("main_transfer_wa_btn").tap("wa_transfer_android_android_btn")
        driver.tap("btn_start_wifi_connect").tap("btn_device_receive")
        driver.tap("btn_privete_statement_close").tap("btn_auth_permission").allowPermissions()
        // The sending phone invites this one (the stand-in's own line), then dials the group owner.
        assertTrue(driver.waitUntil { runCatching { Socket("127.0.0.1", port).use { it.getOutputStream().write("CONNECT Sending phone\n".toByteArray()) } }.isSuccess })
        assertTrue(driver.waitUntil { driver.texts().contains(app.getString(R.string.usb_connect_success)) })
        driver.pass(500)
        val sender = SocketCreator(app).also { sender = it }
        sender.connect(ServerEndpoint("127.0.0.1", 51212), null)
        var handshake: Boolean? = null
        sender.setResultCallback { handshake = it }
        sender.send(ByteArrays.encode(DeviceRole.NETCONTENT_SENDER))
        assertTrue(driver.waitUntil { handshake == true })
        driver.pass(1000) // the sending phone's user picks the backup meanwhile

        val events = ArrayList<Event>()
        val listener = object : EventListener { override fun onEvent(event: Event) { events += event } }
        sender.sendData(ByteArrays.encodeAppType(0), listener)
        assertTrue(driver.waitUntil { events.isNotEmpty() })
        assertEquals(Event.UNINSTALL_APP, events[0])
        assertTrue(driver.waitUntil { driver.find("receive_uninstall_view")!!.isShown })
        driver.report()

        shadowOf(app.packageManager).deletePackage("com.whatsapp")
        sender.sendData(ByteArrays.encodeAppType(0), listener)
        assertTrue(driver.waitUntil { events.size == 2 })
        assertEquals(Event.APP_UNINSTALLED, events[1])
        // The backup shrank while it was sent: 60 bytes of the announced 100 arrive.
        val db = tmp.newFile().apply { writeBytes(ByteArray(60) { it.toByte() }) }
        FileSender(sender).transferFiles(listOf(FileModel(db.path, 100, "unused", "com.whatsapp%2FWhatsApp%2FDatabases%2Fmsgstore.db.crypt14")), NoProgress)
        assertTrue(driver.waitUntil { driver.texts().contains(app.getString(R.string.usb_connect_failed)) })
        assertTrue(!driver.find("receive_complete_view")!!.isShown)
        assertEquals(60L, File(storage, "Android/media/com.whatsapp/WhatsApp/Databases/msgstore.db.crypt14").length())
        driver.report()
    }

    private object NoProgress : TransferListener {
        override fun onStarted(totalBytes: Long) {}
        override fun onProgressChanged(progress: Int) {}
        override fun onUpdate(progress: Int, speed: Long) {}
        override fun onCompleted(totalBytes: Long, averageSpeed: Long) {}
        override fun onFailed() {}
    }
}
