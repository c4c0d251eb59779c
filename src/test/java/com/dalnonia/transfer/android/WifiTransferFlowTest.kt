package com.dalnonia.transfer.android

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.host.ShadowWifiDirect
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.android.scan.WifiScanActivity
import com.dalnonia.transfer.main.MainActivity
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 6 from home on two phones: this JVM is the sending phone, [PeerPhone] starts the receiving
 * one in a second JVM; both meet through the Wi-Fi Direct stand-in on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class WifiTransferFlowTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var sender: File
    private lateinit var receiver: File
    private val whatsApp = "Android/media/com.whatsapp/WhatsApp"

    @Before
    fun setUp() {
        TestApp.resetStore()
        ShadowWifiDirect.resetStandIn()
        TestApp.markLaterRun()
        TestApp.startServers()
        sender = tmp.newFolder("sender")
        receiver = tmp.newFolder("receiver")
        File(receiver, "Android/media").mkdirs()
        System.setProperty("transfer.storage", sender.path)
    }

    @After
    fun tearDown() {
        ShadowWifiDirect.resetStandIn()
        listOf("port", "owner", "peer", "name").forEach { System.clearProperty("transfer.p2p.$it") }
    }

    @Test
    fun sendsTheChatsToTheOtherPhone() {
        write("$whatsApp/Databases/msgstore.db.crypt14", 300_000)
        write("$whatsApp/Media/WhatsApp Images/IMG-20240101-WA0001.jpg", 20_000)
        write("$whatsApp/Media/WhatsApp Images/.nomedia", 0)
        write("$whatsApp/Media/WhatsApp Voice Notes/202401/PTT-20240101-WA0001.opus", 5_000)
        PeerPhone.start(receiver).use { peer ->
            val driver = sendToPeer(peer)
            assertTrue(driver.waitUntil(60_000) { driver.find("tv_transfer_success_tips") != null })
            driver.report()
            assertEquals(peer.output(), 0, peer.exitCode(60_000))
            // Turning the phone keeps the result, and leaving it closes the transfer screen.
            val transfer = driver.recreate().top
            assertTrue(driver.find("tv_transfer_success_tips") != null)
            driver.tap("btn_transfer_success_dropout")
            assertTrue(transfer.isFinishing)
        }
        val sent = File(sender, whatsApp)
        val received = File(receiver, whatsApp)
        val names = listOf("Databases/msgstore.db.crypt14", "Media/WhatsApp Images/IMG-20240101-WA0001.jpg",
            "Media/WhatsApp Voice Notes/202401/PTT-20240101-WA0001.opus")
        names.forEach { assertArrayEquals(it, File(sent, it).readBytes(), File(received, it).readBytes()) }
        assertEquals(names.size, received.walk().count { it.isFile })
    }

    @Test
    fun peerGoneMidTransferShowsFailThenARetryDeliversTheChats() {
        // A big backup and no media folder, so that the receiving phone dies long before it is all sent.
        val database = "$whatsApp/Databases/msgstore.db.crypt14"
        java.io.RandomAccessFile(file(database), "rw").use { it.setLength(64L shl 20) }
        val driver = PeerPhone.start(receiver, halt = true).use { peer ->
            val driver = sendToPeer(peer)
            assertTrue(driver.waitUntil(60_000) { driver.find("btn_transfer_fail_retry") != null })
            assertEquals(3, peer.exitCode(10_000))
            driver.report()
            driver
        }
        // Another phone to receive; the retry's one scan screen connects to it and sends the chats.
        val second = tmp.newFolder("second")
        File(second, "Android/media").mkdirs()
        PeerPhone.start(second).use { peer ->
            assertTrue(driver.waitUntil(60_000) { peer.output().contains("[receiver] == WifiReceiveActivity") })
            driver.tap("btn_transfer_fail_retry")
            assertTrue(driver.top is WifiScanActivity)
            connect(driver)
            assertTrue(driver.waitUntil { (driver.find("tv_android_msg_info_size") as TextView).text.isNotEmpty() })
            driver.tap("android_backup_file_ll").tap("tv_use_backup").tap("btn_android_display_start")
            assertTrue(driver.waitUntil(120_000) { driver.find("tv_transfer_success_tips") != null })
            assertEquals(peer.output(), 0, peer.exitCode(60_000))
        }
        assertArrayEquals(File(sender, database).readBytes(), File(second, database).readBytes())
    }

    /** From home to the transfer screen: finds the receiving phone, connects, the backup, the purchase gate. */
    private fun sendToPeer(peer: PeerPhone): AppDriver {
        val driver = AppDriver()
        driver.answer(Intent.ACTION_OPEN_DOCUMENT_TREE) { Activity.RESULT_OK to Intent().setData(ReceivingPhone.mediaTree()) }
        driver.open(MainActivity::class.java)
        driver.tap("main_transfer_wa_btn").tap("wa_transfer_android_android_btn")
        driver.tap("btn_start_wifi_connect").tap("btn_device_send").allowPermissions()
        connect(driver)
        driver.tap("btn_privete_statement_close").tap("btn_auth_permission")
        assertTrue(driver.waitUntil { (driver.find("tv_android_msg_info_size") as TextView).text.isNotEmpty() })
        driver.report()
        driver.tap("android_backup_file_ll").tap("tv_use_backup")
        driver.report()
        // The unpaid user meets the subscribe screen; the purchase goes through the store.
        driver.tap("btn_android_display_start")
        assertTrue(driver.waitUntil { driver.top.javaClass.simpleName == "SubscribeIosActivity" })
        driver.report()
        PlayStoreStandIn.approveNextPurchase()
        driver.tap("monthly_button")
        assertTrue(driver.waitUntil(30_000) { driver.top.javaClass.simpleName == "TransferActivity" })
        driver.report()
        return driver
    }

    /** On the scan screen: the receiving phone shows, is tapped, connects, and Next goes on. */
    private fun connect(driver: AppDriver) {
        assertTrue(driver.waitUntil(60_000) { driver.findText(PeerPhone.NAME) != null })
        driver.tap(PeerPhone.NAME)
        assertTrue(driver.waitUntil(30_000) { driver.find("btn_connect_next")?.isEnabled == true })
        driver.tap("btn_connect_next")
    }

    private fun file(path: String) = File(sender, path).apply { parentFile.mkdirs() }

    private fun write(path: String, size: Int) = file(path).writeBytes(Random.nextBytes(size))
}
