package com.dalnonia.transfer.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Process
import com.dalnonia.host.VendorApiServer
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.android.WifiGuideActivity
import com.dalnonia.transfer.chat.ChatActivity
import com.dalnonia.transfer.common.permission.AuthPermissionActivity
import com.dalnonia.transfer.ios.ui.parse.DecryptCryptActivity
import com.dalnonia.transfer.ios.ui.parse.EteGuideActivity
import com.dalnonia.transfer.iosandroid.ui.UsbConnectiOSActivity
import com.dalnonia.transfer.merge.ui.MergeBackupLastActivity
import com.dalnonia.transfer.mine.FeedbackActivity
import com.dalnonia.transfer.mine.MineActivity
import com.dalnonia.transfer.status.StatusSavedActivity
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import unnamed.AppPrefs
import unnamed.MessengerType
import unnamed.RestoreSource

/** Jobs 2 and 3: the home screen, its tabs, the transfer tab's routes and the tools tab. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var driver: AppDriver

    private val storage = System.getProperty("transfer.storage")

    @After
    fun tearDown() {
        if (storage == null) System.clearProperty("transfer.storage") else System.setProperty("transfer.storage", storage)
    }

    @Before
    fun setUp() {
        TestApp.resetStore()
        TestApp.startServers()
        TestApp.markLaterRun()
        driver = AppDriver()
        driver.opens = { it.component?.className != DecryptCryptActivity::class.java.name }
        driver.open(MainActivity::class.java)
        driver.pass(300)
    }

    /** Taps [button] on the transfer tab, checks the sheet's labels and taps [choice]. */
    private fun choose(button: String, title: Int, labels: List<Int>, choice: Int) {
        driver.tap(button)
        val texts = driver.texts()
        assertTrue(texts.toString(), texts.containsAll((listOf(title) + labels).map { app.getString(it) }))
        driver.tap(app.getString(labels[choice]))
    }

    /** Waits for [cls] to open, then goes back home. */
    private fun leave(cls: Class<*>) {
        if (cls == DecryptCryptActivity::class.java) {
            // The decryption screen is job 4's; its start is what this route must reach.
            assertTrue(driver.waitUntil { driver.notOpened.lastOrNull()?.component?.className == cls.name })
            driver.notOpened.clear()
            return
        }
        assertTrue(driver.describe(), driver.waitUntil { cls in driver.seen.drop(seenBefore) })
        while (driver.top !is MainActivity) {
            driver.top.finish()
            driver.idle()
        }
        seenBefore = driver.seen.size
    }

    private var seenBefore = 0

    private val wa = listOf(R.string.main_android_ios_text, R.string.main_android_android_text, R.string.main_ios_android_text)
    private val gb = listOf(R.string.gb_wa_android_ios_text, R.string.gb_wa_android_android_text, R.string.gb_gb_android_android_text)

    @Test
    fun homeChecksTheVersionAndLeadsToMineAndTheMergeSheet() {
        assertTrue(driver.texts().containsAll(listOf("Transfer", "Tools", "Data Transfer", "Data Merge")))
        assertNotNull(VendorApiServer.awaitRequest(VendorApiServer.VERSION))
        driver.tap("main_mine_btn")
        leave(MineActivity::class.java)

        // The merge tab's sheet: only Android to iPhone leads on; the others are to come.
        (driver.find("main_tab") as TabLayout).getTabAt(1)!!.select()
        driver.pass(300)
        driver.tap("main_merge_wa_btn").tap(app.getString(R.string.main_android_android_text) + app.getString(R.string.merge_stay_tuned_text))
        assertTrue(driver.top is MainActivity)
        driver.tap("main_merge_wa_btn").tap(app.getString(R.string.main_android_ios_text))
        leave(MergeBackupLastActivity::class.java)
    }

    @Test
    fun transferTabButtonsOpenTheDirectionSheetAndEachDirectionItsFirstScreen() {
        choose("main_transfer_wa_btn", R.string.select_wa_transfer_method_text, wa, 1)
        leave(WifiGuideActivity::class.java)
        assertEquals(MessengerType.WhatsApp.value, app.getSharedPreferences("sp_send_app", 0).getString("send_app", null))

        choose("main_transfer_wab_btn", R.string.select_wab_transfer_method_text, wa, 2)
        assertTrue(driver.waitFor(UsbConnectiOSActivity::class.java))
        // Its header menu (PopupMenu) leads to feedback.
        driver.tap("base_menu_menu").tap("menu_feedback")
        leave(FeedbackActivity::class.java)

        choose("main_transfer_gbwa_btn", R.string.select_gb_transfer_method_text, gb, 2)
        leave(WifiGuideActivity::class.java)
        assertEquals(MessengerType.GBWhatsApp.value, app.getSharedPreferences("sp_send_app", 0).getString("send_app", null))
        assertEquals(RestoreSource.GBWhatsApp.value, app.getSharedPreferences("sp_receive_app", 0).getString("receive_app", null))

        // Android to iPhone: the storage grant first (the picker answers with Android/media).
        System.setProperty("transfer.storage", tmp.root.path)
        driver.answer(Intent.ACTION_OPEN_DOCUMENT_TREE) { Activity.RESULT_OK to Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia")) }
        choose("main_transfer_wa_btn", R.string.select_wa_transfer_method_text, wa, 0)
        assertTrue(driver.waitFor(AuthPermissionActivity::class.java))
        driver.tap("btn_privete_statement_close").tap("btn_auth_permission")
        assertTrue(driver.top is MainActivity)

        // No backup yet: the dialog leads to the backup guide.
        choose("main_transfer_wa_btn", R.string.select_wa_transfer_method_text, wa, 0)
        assertTrue(driver.waitUntil { driver.find("goto_backup") != null })
        driver.tap("goto_backup")
        leave(EteGuideActivity::class.java)

        // A WhatsApp backup: its date, then on to decryption.
        backup("com.whatsapp/WhatsApp/Databases/msgstore.db.crypt14")
        choose("main_transfer_wa_btn", R.string.select_wa_transfer_method_text, wa, 0)
        assertTrue(driver.waitUntil { driver.find("continue_decrypt") != null })
        driver.tap("continue_decrypt")
        leave(DecryptCryptActivity::class.java)

        // An end-to-end encrypted (crypt15) WhatsApp Business backup asks which key it uses.
        backup("com.whatsapp.w4b/WhatsApp Business/Databases/msgstore.db.crypt15")
        choose("main_transfer_wab_btn", R.string.select_wab_transfer_method_text, wa, 0)
        assertTrue(driver.waitUntil { driver.find("continue_decrypt") != null })
        driver.tap("continue_decrypt").tap("tv_select_bit_btn")
        leave(DecryptCryptActivity::class.java)
        assertEquals(1, AppPrefs.getInstance().getEteType(app))

        // A GB backup goes straight to decryption.
        backup("com.gbwhatsapp/GBWhatsApp/Databases/msgstore.db.crypt14")
        choose("main_transfer_gbwa_btn", R.string.select_gb_transfer_method_text, gb, 0)
        leave(DecryptCryptActivity::class.java)
    }

    private fun backup(path: String) {
        File(tmp.root, "Android/media/$path").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(64) { it.toByte() })
    }

    @Test
    fun toolsTabButtonsOpenTheirScreensAndShowANativeAd() {
        (driver.find("tab_layout") as TabLayout).getTabAt(1)!!.select()
        assertTrue(driver.waitUntil { driver.texts().containsAll(listOf("Status Saver", "Direct Chat", "Downloaded", "Test Ad")) })

        // No status folder granted yet: the grant sheet, not the status screen.
        driver.tap("tools_layout_1")
        assertTrue(driver.top is MainActivity)
        assertTrue(driver.windows().size > 1)
        driver.back()

        driver.tap("tools_layout_2")
        assertTrue(driver.waitFor(ChatActivity::class.java))
        driver.findText("Close")?.performClick()
        driver.top.finish()
        driver.idle()
        driver.tap("tools_layout_3")
        assertTrue(driver.waitFor(StatusSavedActivity::class.java))
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        driver.back()
        assertEquals(app.getString(R.string.click_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))

        val exit = runCatching { withoutExit { driver.back() } }.exceptionOrNull()
        assertTrue(exit is SecurityException)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    /** Runs [block] with System.exit turned into a SecurityException, as the test JVM must live on. */
    @Suppress("DEPRECATION", "removal")
    private fun withoutExit(block: () -> Unit) {
        val before = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
            override fun checkPermission(perm: java.security.Permission?) {}
        })
        try {
            block()
        } finally {
            System.setSecurityManager(before)
        }
    }
}
