package com.dalnonia.transfer.ios

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Environment
import android.provider.DocumentsContract
import com.dalnonia.host.BackupCipher
import com.dalnonia.host.ChatDatabases
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.main.MainActivity
import org.robolectric.RuntimeEnvironment
import java.io.File
import unnamed.AppConfig
import unnamed.FormatUtils2
import java.nio.file.Files

/**
 * The phones of the Android-to-iPhone job: this phone's shared storage with the messenger's
 * encrypted backup and its media, the account service that keeps the backup's key for the number
 * +1 555 123 4567, and an iPhone with the messenger installed.
 */
class IosPhones(format: Int = 14) {
    val key = ByteArray(32) { (it * 7 + 3).toByte() }
    val keyHex = key.joinToString("") { "%02x".format(it) }
    private val root: File = Files.createTempDirectory("ios-phones").toFile()
    val accounts = File(root, "accounts")
    val iphone = File(root, "iphone")
    val whatsApp = File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp")
    val backup = File(whatsApp, "Databases/msgstore.db.crypt$format")
    val photo = File(whatsApp, "Media/WhatsApp Images/IMG-1.jpg")
    val voiceNote = File(whatsApp, "Media/WhatsApp Voice Notes/PTT-1.opus")

    init {
        TestApp.resetStore()
        TestApp.markLaterRun()
        TestApp.startServers()
        // AppConfig keeps the first test's folders for the whole JVM: start them empty.
        File(AppConfig.appFilesDir!!).deleteRecursively()
        System.setProperty("transfer.storage", Environment.getExternalStorageDirectory().path)
        System.setProperty("transfer.accounts", accounts.path)
        System.setProperty("transfer.iphone", iphone.path)
        val db = File(root, "msgstore.db")
        ChatDatabases.createMsgStore(db).apply {
            execSQL("INSERT INTO jid VALUES (1, '15550001111@s.whatsapp.net')")
            execSQL("INSERT INTO chat VALUES (1, 1)")
            execSQL("INSERT INTO message VALUES (1, 1, 0, 1700000000000, 0, 'hello')")
            execSQL("INSERT INTO message VALUES (2, 1, 1, 1700000001000, 0, 'hi there')")
            execSQL("INSERT INTO message VALUES (3, 1, 0, 1700000002000, 1, NULL)")
            execSQL("INSERT INTO message VALUES (4, 1, 0, 1700000003000, 2, NULL)")
            execSQL("INSERT INTO message_media VALUES (3, 1, 'Media/WhatsApp Images/IMG-1.jpg', 1000, 'aGFzaDE=', 'image/jpeg')")
            execSQL("INSERT INTO message_media VALUES (4, 1, 'Media/WhatsApp Voice Notes/PTT-1.opus', 500, 'aGFzaDI=', 'audio/ogg')")
            close()
        }
        photo.parentFile!!.mkdirs()
        photo.writeBytes(ByteArray(1000) { it.toByte() })
        voiceNote.parentFile!!.mkdirs()
        voiceNote.writeBytes(ByteArray(500) { (it * 3).toByte() })
        check(BackupCipher.write(db, key, format, "67", backup) == 0)
        accounts.mkdirs()
        File(accounts, "$NUMBER.properties").writeText("key=$keyHex\npassword=$PASSWORD\n")
        File(iphone, "AppDomain-net.whatsapp.WhatsApp").mkdirs()
        File(iphone, "device.properties").writeText("udid=$UDID\nversion=16.4.1\n")
    }

    /** Keeps the backup's key as an earlier run did, tagged for backup format [version]. */
    fun saveKey(version: Int = 14): File {
        val time = FormatUtils2.formatFileTime(backup.lastModified())
        val saved = File(AppConfig.waIosKeyDir, "1-5551234567_$time-v$version")
        saved.parentFile!!.mkdirs()
        saved.writeBytes("$NUMBER\n".toByteArray() + key)
        return saved
    }

    /**
     * A photo of the key: its 64 hex digits in a 4x4 grid of groups of four, in the middle four fifths
     * of the picture, where the crop's frame starts. Needs native graphics.
     */
    fun keyPhoto(): File {
        val bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { textSize = 48f; typeface = Typeface.MONOSPACE; textAlign = Paint.Align.CENTER }
        for (i in 0 until 16) canvas.drawText(keyHex.substring(i * 4, i * 4 + 4), 200f + i % 4 * 200, 116f + i / 4 * 100, paint)
        val photo = File(root, "key.png")
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return photo
    }

    /** The last code the account service sent, or null when it sent none. */
    fun codeSent(): String? = File(accounts, "codes.log").takeIf { it.isFile }?.readLines()?.lastOrNull()?.split(" ")?.get(3)

    /** Whether the account service gave the key out. */
    fun keyGiven() = File(accounts, "keys.log").isFile

    /** The texts of the chats the messenger on the iPhone holds. */
    fun iphoneTexts(): List<String> {
        val chats = File(iphone, "AppDomainGroup-group.net.whatsapp.WhatsApp.shared/ChatStorage.sqlite")
        if (!chats.isFile) return emptyList()
        val db = SQLiteDatabase.openDatabase(chats.path, null, SQLiteDatabase.OPEN_READONLY)
        return db.rawQuery("SELECT ZTEXT FROM ZWAMESSAGE WHERE ZTEXT IS NOT NULL ORDER BY Z_PK", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }.also { db.close() }
    }

    /** The media file [name] of the chat on the iPhone. */
    fun iphoneMedia(name: String) =
        File(iphone, "AppDomainGroup-group.net.whatsapp.WhatsApp.shared/Message/Media/15550001111@s.whatsapp.net/$name")

    companion object {
        const val NUMBER = "15551234567"
        const val PASSWORD = "secret words"
        const val UDID = "00008030-001A2B3C4D5E"

        /** A driver whose folder picker grants Android/media, as the user picks it. */
        fun driver() = AppDriver().answer(Intent.ACTION_OPEN_DOCUMENT_TREE) {
            Activity.RESULT_OK to Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Android/media"))
        }
    }
}

/** Taps the view with id [idName] once it shows, within [ms] of real time. */
fun AppDriver.tapWhenShown(idName: String, ms: Long = 15_000): AppDriver {
    waitUntil(ms) { find(idName)?.isShown == true }
    return tap(idName)
}

/** Home, WhatsApp, Android to iPhone; the first time, the folder grant comes in between. */
fun AppDriver.chooseAndroidToIphone(): AppDriver {
    val choice = RuntimeEnvironment.getApplication().getString(R.string.main_android_ios_text)
    open(MainActivity::class.java)
    tap("main_transfer_wa_btn").tap(choice)
    if (find("btn_auth_permission") != null) {
        tap("btn_privete_statement_close").tap("btn_auth_permission")
        tap("main_transfer_wa_btn").tap(choice)
    }
    return this
}
