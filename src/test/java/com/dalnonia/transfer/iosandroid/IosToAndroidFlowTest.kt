package com.dalnonia.transfer.iosandroid

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.dalnonia.host.ChatDatabases
import com.dalnonia.host.IPhoneStandIn
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.main.MainActivity
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IosToAndroidFlowTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var iphone: File
    private lateinit var accounts: File

    @Before
    fun setUp() {
        TestApp.resetStore()
        TestApp.markLaterRun()
        TestApp.startServers()
        iphone = tmp.newFolder("iphone")
        accounts = tmp.newFolder("accounts")
        System.setProperty(IPhoneStandIn.FOLDER_PROPERTY, iphone.path)
        System.setProperty("transfer.accounts", accounts.path)
        System.setProperty("transfer.storage", Environment.getExternalStorageDirectory().path)
        File(accounts, "15550001111.properties").writeText("key=" + "ab".repeat(32) + "\n")
    }

    @After
    fun tearDown() {
        System.clearProperty(IPhoneStandIn.FOLDER_PROPERTY)
        System.clearProperty("transfer.accounts")
        System.clearProperty("transfer.storage")
    }

    private fun iPhoneWithChats(password: String) {
        File(iphone, "device.properties").writeText("udid=00008030-AAAA\nversion=16.4\nbackupPassword=$password\n")
        File(iphone, IPhoneStandIn.appDomain(0)).mkdirs()
        val group = File(iphone, IPhoneStandIn.groupDomain(0))
        val jid = "15550002222@s.whatsapp.net"
        File(group, "Message/Media/$jid/p1.jpg").apply { parentFile.mkdirs() }.writeBytes(ByteArray(1000) { it.toByte() })
        val db = ChatDatabases.createChatStorage(File(group, "ChatStorage.sqlite"))
        db.insert("ZWACHATSESSION", null, ContentValues().apply { put("ZCONTACTJID", jid) })
        for ((type, text) in listOf(0 to "hello", 0 to "how are you", 1 to null, 3 to null)) {
            val id = db.insert("ZWAMESSAGE", null, ContentValues().apply {
                put("ZCHATSESSION", 1); put("ZISFROMME", 0); put("ZMESSAGETYPE", type)
                put("ZMESSAGEDATE", 700000000.0); put("ZTEXT", text)
            })
            if (type == 1) {
                db.insert("ZWAMEDIAITEM", null, ContentValues().apply {
                    put("ZMESSAGE", id); put("ZMEDIALOCALPATH", "Media/$jid/p1.jpg"); put("ZFILESIZE", 1000)
                })
                db.execSQL("UPDATE ZWAMESSAGE SET ZMEDIAITEM = 1 WHERE Z_PK = ?", arrayOf(id))
            }
        }
        db.close()
    }

    @Test
    fun explore() {
        iPhoneWithChats("secret")
        val driver = AppDriver()
        driver.answer(Intent.ACTION_OPEN_DOCUMENT_TREE) {
            Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia"))
        }
        driver.open(MainActivity::class.java)
        driver.pass(500)
        driver.report()
        driver.tap("main_transfer_wa_btn")
        driver.report()
        driver.tap("wa_transfer_ios_android_btn")
        driver.pass(500)
        driver.report()
        IPhoneStandIn.attach(app)
        driver.pass(3000)
        driver.report()
        driver.tap("connect_usb_copy_btn")
        driver.report()
        driver.type("et_pwd", "secret")
        driver.tap("btn_remove_next")
        driver.report()
        driver.tap("btn_remove_ok")
        driver.pass(2000)
        driver.report()
        driver.pass(7000)
        driver.report()
        driver.pass(3000)
        driver.report()
        driver.tap("btn_display_next")
        driver.pass(2000)
        driver.report()
        com.android.billingclient.api.PlayStoreStandIn.approveNextPurchase()
        driver.tap("monthly_layout")
        driver.pass(3000)
        driver.report()
        driver.tap("btn_privete_statement_close")
        driver.tap("btn_auth_permission")
        driver.pass(3000)
        driver.report()
        driver.tap("btn_convert_next")
        driver.pass(1000)
        driver.report()
        driver.type("number_input_et", "5550001111")
        driver.tap("phone_input_ios_next")
        driver.pass(1000)
        driver.report()
        driver.tap("btn_two_step_close")
        driver.pass(2000)
        driver.report()
        val code = File(accounts, "codes.log").readLines().last().split(" ")[3]
        driver.type("codeInputView", code)
        driver.pass(2000)
        driver.report()
        driver.tap("uninstall_success_btn")
        driver.pass(3000)
        driver.report()
        println(Environment.getExternalStorageDirectory().walkTopDown().toList().joinToString("\n"))
    }
}
