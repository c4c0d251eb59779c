package com.dalnonia.icarefone.common.jni

import android.database.sqlite.SQLiteDatabase
import com.dalnonia.host.IPhoneStandIn
import com.dalnonia.host.IosBackupLayout
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.iosandroid.ui.ConnectSuccessiOSActivity
import com.dalnonia.transfer.iosandroid.ui.DataDisplayiOSBackupActivity
import com.dalnonia.transfer.iosandroid.ui.TransferiOSBackupActivity
import com.dalnonia.transfer.iosandroid.ui.UsbConnectiOSActivity
import java.io.File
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
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.MessengerApp

/** The iPhone's backup over USB, from the screen that starts it. */
@RunWith(RobolectricTestRunner::class)
class BackupHandleTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val driver by lazy { AppDriver() }

    @Before
    fun setUp() {
        TestApp.markLaterRun()
        AppPrefs.instance.saveRestoreApp(app, MessengerApp.WhatsApp)
    }

    @Test
    fun backupOfTheIPhoneLandsInTheBackupFolder() {
        IPhoneStandIn.plugIn(app, tmp.newFolder("iphone"))
        driver.open(UsbConnectiOSActivity::class.java)
        assertTrue(driver.waitFor(ConnectSuccessiOSActivity::class.java))
        driver.tap("connect_usb_copy_btn")
        assertTrue(driver.waitFor(DataDisplayiOSBackupActivity::class.java, 20_000))
        driver.report()

        val backup = File(AppConfig.iosBackupDir, IPhoneStandIn.TEST_UDID)
        val domain = IPhoneStandIn.groupDomain(0)
        val chats = IosBackupLayout.contentFile(backup, IosBackupLayout.fileId(domain, "ChatStorage.sqlite"))
        SQLiteDatabase.openDatabase(chats.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT count(*) FROM ZWAMESSAGE", null).use { it.moveToFirst(); assertEquals(6, it.getInt(0)) }
        }
        val photo = "Message/Media/15550000001@s.whatsapp.net/IMG-1.jpg"
        assertTrue(IosBackupLayout.readEntries(backup).any { it.domain == domain && it.relativePath == photo })
        assertEquals(2048L, IosBackupLayout.contentFile(backup, IosBackupLayout.fileId(domain, photo)).length())
    }

    @Test
    fun backupOfAMessengerTheIPhoneLacksFailsWithItsName() {
        AppPrefs.instance.saveRestoreApp(app, MessengerApp.WABusiness)
        // The iPhone holds WhatsApp only; the flow copies WhatsApp Business.
        IPhoneStandIn.plugIn(app, tmp.newFolder("iphone"), modes = listOf(0))
        driver.open(ConnectSuccessiOSActivity::class.java)
        driver.tap("connect_usb_copy_btn")
        assertTrue(driver.waitFor(TransferiOSBackupActivity::class.java))
        val notice = "No WhatsApp Business data was found on the iPhone."
        val end = System.currentTimeMillis() + 10_000
        while (notice !in driver.texts() && System.currentTimeMillis() < end) driver.pass(100)
        driver.report()
        assertTrue(notice in driver.texts())
        assertTrue(driver.find("btn_transfer_retry")!!.isShown)
        assertFalse(File(AppConfig.iosBackupDir, IPhoneStandIn.TEST_UDID).exists())
    }
}
