package com.dalnonia.transfer.android

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.main.MainActivity
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The other phone of an Android-to-Android transfer: this app started again in a second JVM by
 * [PeerPhone], run as a user runs the receiving side (home, WhatsApp, Android to Android, Start,
 * Receive, the folder grant and the nearby-devices permission), waiting for the sender until the
 * receive completes. With peer.halt it dies, as a phone switched off, once the first bytes of the
 * backup have arrived. Not a test of its own: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner::class)
class ReceivingPhone {
    @Test
    fun receive() {
        TestApp.markLaterRun()
        val storage = File(System.getProperty("transfer.storage")!!)
        val driver = AppDriver { println("[receiver] $it") }
        driver.answer(Intent.ACTION_OPEN_DOCUMENT_TREE) { Activity.RESULT_OK to Intent().setData(mediaTree()) }
        driver.open(MainActivity::class.java)
        driver.tap("main_transfer_wa_btn").tap("wa_transfer_android_android_btn")
        driver.tap("btn_start_wifi_connect").tap("btn_device_receive")
        // The folder grant: the privacy note, then the system picker, where the user picks Android/media.
        driver.tap("btn_privete_statement_close").tap("btn_auth_permission")
        driver.allowPermissions()
        driver.report()
        if (System.getProperty("peer.halt") == "true") {
            val databases = File(storage, "Android/media/com.whatsapp/WhatsApp/Databases")
            assertTrue(driver.waitUntil(TIMEOUT) { databases.listFiles()?.any { it.length() > 0 } == true })
            println("[receiver] switched off mid-transfer")
            Runtime.getRuntime().halt(3)
        }
        assertTrue(driver.waitUntil(TIMEOUT) { driver.find("receive_complete_view")?.isShown == true })
        driver.report()
    }

    companion object {
        const val TIMEOUT = 180_000L

        /** The tree the system picker returns for the shared storage's Android/media. */
        fun mediaTree() = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Android/media")!!
    }
}
