package com.dalnonia.icarefone.common.jni

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.provider.DocumentsContract
import androidx.lifecycle.LiveData
import com.dalnonia.host.BackupCipher
import com.dalnonia.host.ChatDatabases
import com.dalnonia.host.StorageDocumentsProvider
import com.dalnonia.transfer.common.model.BackupFile
import com.dalnonia.transfer.ios.vm.DecryptCryptVM
import com.dalnonia.transfer.ios.vm.SmsAuthVM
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
import org.robolectric.Shadows.shadowOf
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.DecryptKeyManager
import unnamed.MessengerApp

/** Backup keys from the account service and decryption of the messenger's backups. */
@RunWith(RobolectricTestRunner::class)
class Crypt12Test {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val keyHex = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"
    private lateinit var accounts: File

    @Before
    fun setUp() {
        accounts = tmp.newFolder("accounts")
        System.setProperty("transfer.accounts", accounts.path)
        File(accounts, "15551230000.properties").writeText("key=$keyHex\npassword=open sesame\n")
        AppPrefs.instance.saveTransferApp(app, MessengerApp.WhatsApp)
        File(AppConfig.waIosKeyDir).deleteRecursively()
    }

    @Test
    fun verifiedAccountsKeyDecryptsTheBackupAndAnotherKeyFails() {
        saveBackup("msgstore.db.crypt14", 14)
        val auth = smsAuth()
        auth.requestSmsCode()
        assertTrue(await(auth.smsResult).isSuccess())
        auth.checkCode(lastCode())
        assertTrue(await(auth.authResult).isVerified)
        auth.fetchDecryptKey(app)
        val key = await(auth.keyResult)
        assertTrue(key.isSuccess)

        assertEquals(0, decrypt(key.getKey()))
        SQLiteDatabase.openDatabase(AppConfig.waIosDbDir + "msgstore.db", null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT text_data FROM message", null).use { assertTrue(it.moveToFirst()); assertEquals("hello from Android", it.getString(0)) }
        }

        // A 64-digit key the user typed, but not this backup's.
        val typed = DecryptKeyManager.writeKeyFile(app, MessengerApp.WhatsApp.value, keyHex.reversed(), "1", "5551230000", "msgstore.db.crypt14")
        assertEquals(BackupCipher.WRONG_KEY, decrypt(typed))
    }

    @Test
    fun unverifiedAccountGetsNoKey() {
        saveBackup("msgstore.db.crypt14", 14)
        val auth = smsAuth()
        auth.requestSmsCode()
        await(auth.smsResult)
        auth.checkCode(if (lastCode() == "000000") "111111" else "000000")
        assertTrue(await(auth.authResult).isCodeError())
        auth.fetchDecryptKey(app)
        val key = await(auth.keyResult)
        assertFalse(key.isSuccess)
        assertFalse(File(key.getKey()).exists())
    }

    /** Writes a backup of one message under the account's key where the messenger keeps it, as found by the app. */
    private fun saveBackup(name: String, format: Int): String {
        val storage = tmp.newFolder("storage")
        System.setProperty("transfer.storage", storage.path)
        val db = File(tmp.root, "plain.db")
        ChatDatabases.createMsgStore(db).use {
            it.insert("message", null, ContentValues().apply { put("chat_row_id", 1); put("text_data", "hello from Android") })
        }
        val relative = "Android/media/com.whatsapp/WhatsApp/Databases/$name"
        val backup = File(storage, relative)
        val key = ByteArray(32) { keyHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        assertEquals(0, BackupCipher.write(db, key, format, "00", backup))
        AppPrefs.instance.saveBackupFile(app, BackupFile().apply {
            this.name = name
            path = DocumentsContract.buildDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:$relative").toString()
            size = backup.length()
            update = backup.lastModified()
        })
        return backup.path
    }

    private fun smsAuth() = SmsAuthVM(app).apply {
        account = "1"
        token = "5551230000"
        filePath = "msgstore.db.crypt14"
    }

    private fun lastCode() = File(accounts, "codes.log").readLines().last().split(" ")[3]

    private fun decrypt(key: String): Int {
        val vm = DecryptCryptVM(app)
        vm.startDecrypt(app, listOf(key), true)
        return await(vm.resultCode)
    }

    private fun <T> await(data: LiveData<T>): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            data.value?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no value came")
    }
}
