package com.dalnonia.transfer.ios.ui.transfer

import android.content.ContentValues
import android.view.View
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.host.ChatDatabases
import com.dalnonia.host.IPhoneStandIn
import com.dalnonia.host.IosBackupLayout
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.ios.IosPhones
import com.dalnonia.transfer.subs.SubscribeIosActivity
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.MessengerApp

/** The restore of a converted backup onto the iPhone, from the USB connect screen and its purchase gate. */
@RunWith(RobolectricTestRunner::class)
class RestoreTest {
    @Test
    fun findMyIphoneStopsTheRestoreWithItsGuideUntilItIsOff() {
        val app = RuntimeEnvironment.getApplication()
        val phones = IosPhones()
        File(phones.iphone, "device.properties").appendText("findMyIPhone=true\n")
        // The converted backup, as the convert step leaves it.
        val converted = Files.createTempDirectory("converted").toFile()
        val domain = IPhoneStandIn.groupDomain(0)
        ChatDatabases.createChatStorage(File(converted, "$domain/ChatStorage.sqlite")).apply {
            insert("ZWAMESSAGE", null, ContentValues().apply { put("ZTEXT", "from android") })
            close()
        }
        IosBackupLayout.writeBackup(converted, listOf(domain), File(AppConfig.waIosUsbOutDir)) { _, _ -> }
        AppPrefs.lazyInstance.saveTransferApp(app, MessengerApp.WhatsApp)

        val d = IosPhones.driver()
        d.open(UsbConnectActivity::class.java)
        TestApp.resetUsb()
        IPhoneStandIn.attach(app)
        assertTrue(d.waitUntil { d.find("next")!!.isEnabled })
        // An unpaid user meets the subscribe screen here too; the test's own purchase lets it go on.
        d.tap("next")
        assertTrue(d.waitFor(SubscribeIosActivity::class.java))
        PlayStoreStandIn.approveNextPurchase()
        d.tap("monthly_layout")
        assertTrue(d.waitFor(TransferIosActivity::class.java))
        assertTrue(d.waitUntil { d.find("transfer_ios_close_find_btn")?.isShown == true })
        assertEquals(View.VISIBLE, d.find("transfer_ios_failed_view")!!.visibility)
        assertEquals(emptyList<String>(), phones.iphoneTexts())

        // The guide asks to turn it off; then the way to the iPhone is taken again.
        d.tap("transfer_ios_close_find_btn")
        assertTrue(d.waitFor(CloseFindIPhoneActivity::class.java))
        File(phones.iphone, "device.properties").writeText("udid=${IosPhones.UDID}\nversion=16.4.1\n")
        d.tap("find_iphone_close_btn").tap("login_notice_next_btn")
        assertTrue(d.waitFor(UsbConnectActivity::class.java))
        assertTrue(d.waitUntil { d.find("next")!!.isEnabled })
        d.tap("next")
        assertTrue(d.waitFor(TransferIosActivity::class.java))
        assertTrue(d.waitUntil(30_000) { d.find("transfer_ios_success_view")!!.visibility == View.VISIBLE })
        assertEquals(listOf("from android"), phones.iphoneTexts())
    }
}
