package com.dalnonia.transfer.iosandroid.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.host.BackupCipher
import com.dalnonia.host.ChatDatabases
import com.dalnonia.host.IPhoneStandIn
import com.dalnonia.host.ShadowStorageSpace
import com.dalnonia.icarefone.common.jni.BackupHandle
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.common.permission.AuthPermissionActivity
import com.dalnonia.transfer.iosandroid.vm.RestoreKeyStore
import com.dalnonia.transfer.iosandroid.vm.RestoreiOSVM
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.subs.SubscribeIosActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.AppConfig
import unnamed.AppPrefs

/** iPhone to Android (job 5): the stand-in iPhone's chats end where the Android messenger restores from. */
@RunWith(RobolectricTestRunner::class)
class IPhoneToAndroidTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val driver = AppDriver()
    private lateinit var iphone: File
    private lateinit var accounts: File
    private lateinit var storage: File
    private val accountKey = ByteArray(32) { (it * 7 + 1).toByte() }
    private val mediaTree = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia"

    @Before
    fun setUp() {
        TestApp.resetStore()
        IPhoneStandIn.reset()
        File(AppConfig.appFilesDir, "ios").deleteRecursively()
        iphone = tmp.newFolder("iphone")
        accounts = tmp.newFolder("accounts")
        storage = tmp.newFolder("storage").apply { File(this, "Android/media").mkdirs() }
        System.setProperty("transfer.accounts", accounts.path)
        System.setProperty("transfer.storage", storage.path)
        account()
        driver.answer(Intent.ACTION_OPEN_DOCUMENT_TREE) { Activity.RESULT_OK to Intent().setData(Uri.parse(mediaTree)) }
    }

    @After
    fun tearDown() {
        IPhoneStandIn.reset()
        listOf(IPhoneStandIn.FOLDER_PROPERTY, "transfer.accounts", "transfer.storage").forEach { System.clearProperty(it) }
    }

    /** The account of +1 555 000 1111 at the key service, with its backup key and [more] settings. */
    private fun account(vararg more: String) = File(accounts, "15550001111.properties")
        .writeText((listOf("key=" + accountKey.joinToString("") { "%02x".format(it) }) + more).joinToString("\n"))

    /** The last code of [kind] the account service sent. */
    private fun sentCode(kind: String) = File(accounts, "codes.log").readLines().map { it.split(" ") }.last { it[2] == kind }[3]

    /**
     * The stand-in iPhone (WhatsApp of [modes], two chats of two texts and a photo each) as the USB
     * layer holds it once connected, without the connect screens.
     */
    private fun connected(password: String = "", modes: List<Int> = listOf(0)) {
        IPhoneStandIn.prepare(iphone, backupPassword = password, modes = modes)
        IPhoneStandIn.added = true
    }

    /** Types the number once the screen shows the country's code, as the user sees it. */
    private fun enterNumber() {
        assertTrue(driver.waitUntil { text("input_region") == "+1" })
        driver.type("number_input_et", "5550001111").tap("phone_input_ios_next")
    }

    private fun text(id: String) = (driver.find(id) as TextView).text.toString()

    private fun shown(id: String) = driver.find(id)?.visibility == View.VISIBLE

    private fun restoreResult() = ViewModelProvider(driver.top as RestoreiOSActivity)[RestoreiOSVM::class.java].resultCode.value

    @Test
    fun iPhoneChatsReachTheFolderTheAndroidMessengerRestoresFrom() {
        TestApp.resetUsb()
        IPhoneStandIn.prepare(iphone, backupPassword = "secret")
        TestApp.markLaterRun()
        driver.open(MainActivity::class.java)
        driver.tap("main_transfer_wa_btn").tap("wa_transfer_ios_android_btn")
        // The iPhone is plugged in once the screen has started the USB layer.
        assertTrue(driver.waitUntil { IPhoneStandIn.usbWorkDir != null })
        IPhoneStandIn.attach(app)
        assertTrue(driver.waitFor(ConnectSuccessiOSActivity::class.java))

        // The iPhone's backups are encrypted: the copy goes through removing the password first.
        driver.tap("connect_usb_copy_btn")
        driver.type("et_pwd", "secret").tap("btn_remove_next").tap("btn_remove_ok")
        assertTrue(driver.waitFor(DataDisplayiOSBackupActivity::class.java, 20_000))
        assertEquals("", IPhoneStandIn.backupPassword())
        assertTrue(File(AppConfig.iosBackupDir, IPhoneStandIn.TEST_UDID + "/Manifest.db").isFile)
        assertTrue(driver.waitUntil { text("tv_text_num") == "4" })
        assertEquals(listOf("2", "0", "0"), listOf("tv_photo_num", "tv_audio_num", "tv_video_num").map { text(it) })

        // An unpaid user meets the subscribe screen; the purchase there opens the way on.
        driver.tap("btn_display_next")
        assertTrue(driver.waitFor(SubscribeIosActivity::class.java))
        assertTrue(driver.waitUntil { text("monthly_button") == app.getString(R.string.subscribe_text) })
        PlayStoreStandIn.approveNextPurchase()
        driver.tap("monthly_layout")
        assertTrue(driver.waitFor(AuthPermissionActivity::class.java))
        driver.tap("btn_privete_statement_close").tap("btn_auth_permission")
        assertTrue(driver.waitFor(ConvertiOSActivity::class.java))
        assertTrue(driver.waitUntil { shown("btn_convert_next") })

        driver.tap("btn_convert_next")
        enterNumber()
        assertTrue(driver.waitUntil { driver.find("btn_two_step_close") != null })
        driver.tap("btn_two_step_close")
        assertTrue(driver.waitFor(SmsAuthiOSActivity::class.java))
        assertTrue(driver.waitUntil { text("tv_sms_title").isNotEmpty() })
        driver.type("codeInputView", sentCode("sms"))
        assertTrue(driver.waitFor(UninstalliOSActivity::class.java))
        driver.tap("uninstall_success_btn")
        assertTrue(driver.waitUntil { shown("restore_ios_finish_btn") })
        assertEquals(app.getString(R.string.restore_complete), text("restore_ios_state_tv"))

        // The messenger's folder holds the chats as a backup under the account's key, and the photos.
        val folder = File(storage, "Android/media/com.whatsapp/WhatsApp")
        val key = tmp.newFile("account.key").apply { writeBytes(accountKey) }
        val db = tmp.newFile("msgstore.db")
        assertEquals(0, BackupCipher.read(File(folder, "Databases/msgstore.db.crypt14").path, key.path, db.path, setOf(14)))
        fun column(sql: String) = SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use {
            it.rawQuery(sql, null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        }
        assertEquals(listOf(1, 3).flatMap { n -> listOf(1, 2).map { "message $n of chat $it" } }.sorted(),
            column("SELECT text_data FROM message WHERE text_data IS NOT NULL").sorted())
        assertEquals(listOf(2048L, 4096L), column("SELECT file_path FROM message_media").map { File(folder, it).length() }.sorted())
        driver.tap("restore_ios_finish_btn")
        assertTrue(text("tv_guide_step3").contains("5550001111"))
    }

    @Test
    fun aWrongBackupPasswordKeepsTheUserOnThePasswordScreen() {
        connected(password = "secret")
        driver.open(RemovePwdActivity::class.java)
        driver.type("et_pwd", "guess").tap("btn_remove_next").tap("btn_remove_ok")
        assertTrue(driver.waitUntil { shown("ll_pwd_err") })
        assertEquals(app.getString(R.string.pwd_error), ShadowToast.getTextOfLatestToast())
        assertTrue(driver.top is RemovePwdActivity)
        assertEquals("secret", IPhoneStandIn.backupPassword())
        driver.tap("tv_forgot_pwd")
        assertTrue(driver.top is ForgotPwdActivity)
    }

    @Test
    fun noBackupIsStartedWithoutRoomForIt() {
        connected()
        System.setProperty(ShadowStorageSpace.FREE_BYTES_PROPERTY, "299999999")
        try {
            driver.open(TransferiOSBackupActivity::class.java)
            assertTrue(driver.waitUntil { shown("btn_transfer_retry") })
        } finally {
            System.clearProperty(ShadowStorageSpace.FREE_BYTES_PROPERTY)
        }
        assertTrue(driver.texts().contains(app.getString(R.string.size_not_enough_title, "")))
        assertFalse(File(AppConfig.iosBackupDir, IPhoneStandIn.TEST_UDID).exists())
    }

    @Test
    fun onlyAPaidUserGoesOnFromTheDataScreen() {
        connected()
        assertEquals(0, BackupHandle.TsUsbBackup(AppConfig.iosBackupDir, 0, null))
        driver.open(DataDisplayiOSBackupActivity::class.java)
        driver.tap("btn_display_next")
        assertTrue(driver.waitFor(SubscribeIosActivity::class.java))
        // Leaving the subscribe screen without paying leads nowhere.
        driver.tap("sub_close")
        driver.pass(1000)
        assertTrue(driver.top is DataDisplayiOSBackupActivity)

        PlayStoreStandIn.recordPurchase(AppConfig.monthlyPlanSub.productId)
        driver.tap("btn_display_next")
        assertTrue(driver.waitFor(AuthPermissionActivity::class.java))
    }

    @Test
    fun conversionFailsWithoutAnIPhoneBackupAndARetryConvertsIt() {
        connected()
        driver.open(ConvertiOSActivity::class.java)
        assertTrue(driver.waitUntil { shown("btn_convert_retry") })
        assertEquals(app.getString(R.string.convert_fail), text("tv_convert_state"))

        assertEquals(0, BackupHandle.TsUsbBackup(AppConfig.iosBackupDir, 0, null))
        driver.tap("btn_convert_retry")
        assertTrue(driver.waitUntil { shown("btn_convert_next") })
        assertTrue(File(AppConfig.iosAndroidDbDir, "msgstore.db").isFile)
    }

    @Test
    fun theKeyIsGivenOnlyForTheCodeSentToThePhone() {
        // The account is active on another phone: the code goes there, in the messenger.
        account("device=iPhone 12")
        val screen = driver.open(SmsAuthiOSActivity::class.java,
            Intent().putExtra("country", "1").putExtra("phone", "5550001111").putExtra("oldDevice", "iPhone 12"))
        assertTrue(driver.waitUntil { text("tv_sms_title").isNotEmpty() })
        driver.type("codeInputView", if (sentCode("inapp") == "000000") "111111" else "000000")
        assertTrue(driver.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.verify_code_error) })
        assertFalse(screen.isFinishing)

        driver.type("codeInputView", sentCode("inapp"))
        assertTrue(driver.waitUntil { screen.isFinishing })
        val keyPath = shadowOf(screen).resultIntent.getStringExtra("key")!!
        assertTrue(File(keyPath).readBytes().takeLast(32).toByteArray().contentEquals(accountKey))
    }

    @Test
    fun anAccountThatAsksForACaptchaGetsItsCodeOnceItIsAnswered() {
        account("captcha=true")
        driver.open(SmsAuthiOSActivity::class.java, Intent().putExtra("country", "1").putExtra("phone", "5550001111"))
        assertTrue(driver.waitUntil { driver.find("captcha_image") != null })
        driver.type("captcha_code", sentCode("captcha"))
        assertTrue(driver.waitUntil { driver.find("captcha_image") == null })
        assertNotNull(sentCode("sms"))
    }

    @Test
    fun aKnownAccountGetsItsKeyWithoutACode() {
        // A key kept from an earlier run is used as it is.
        val kept = File(RestoreKeyStore.keyDir(app), "1-5550001111_2024-01-02-03-04-05-v14")
        kept.apply { parentFile!!.mkdirs() }.writeBytes(accountKey)
        driver.open(PhoneInputiOSActivity::class.java)
        enterNumber()
        assertTrue(driver.waitFor(UninstalliOSActivity::class.java))
        assertEquals(kept.path, AppPrefs.getInstance().getEncryptKey(app))

        // An account verified on this phone before is given its key at once.
        kept.delete()
        account("verified=true")
        driver.open(PhoneInputiOSActivity::class.java)
        enterNumber()
        assertTrue(driver.waitUntil { driver.find("btn_two_step_close") != null })
        driver.tap("btn_two_step_close")
        assertTrue(driver.waitFor(UninstalliOSActivity::class.java))
        assertTrue(File(AppPrefs.getInstance().getEncryptKey(app)).readBytes().takeLast(32).toByteArray().contentEquals(accountKey))
        assertFalse(File(accounts, "codes.log").exists())
    }

    @Test
    fun restoreWaitsForTheUninstallAndReportsWhatIsMissing() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        driver.open(UninstalliOSActivity::class.java)
        driver.tap("uninstall_success_btn")
        assertEquals(app.getString(R.string.uninstall_tips_toast, "WhatsApp"), ShadowToast.getTextOfLatestToast())
        shadowOf(app.packageManager).removePackage("com.whatsapp")
        driver.tap("uninstall_success_btn")

        // Nothing converted yet: -1.
        assertTrue(driver.waitUntil { restoreResult() == -1 })
        assertEquals(app.getString(R.string.restore_failed), text("restore_ios_state_tv"))
        // Converted, but the messenger's folder was never granted: -2.
        ChatDatabases.createMsgStore(File(AppConfig.iosAndroidDbDir, "msgstore.db")).close()
        val key = tmp.newFile("1-5550001111_2024-01-02-03-04-05-v14").apply { writeBytes("15550001111\n".toByteArray() + accountKey) }
        AppPrefs.getInstance().saveEncryptKey(app, key.path)
        driver.tap("restore_ios_retry_btn")
        assertTrue(driver.waitUntil { restoreResult() == -2 })
        assertFalse(File(storage, "Android/media/com.whatsapp").exists())
    }
}
