package com.dalnonia.icarefone.common.jni

import com.dalnonia.host.IPhoneStandIn
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.iosandroid.ui.ConnectSuccessiOSActivity
import com.dalnonia.transfer.iosandroid.ui.TransferiOSBackupActivity
import java.io.File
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
