package com.dalnonia.transfer.merge

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.DocumentsContract
import com.dalnonia.host.AccountStore
import com.dalnonia.host.BackupCipher
import com.dalnonia.host.ChatDatabases
import com.dalnonia.host.IPhoneStandIn
import com.dalnonia.host.StorageDocumentsProvider
import java.io.File

/**
 * The two phones of a merge on the stand-ins: the Android phone's shared storage (its messenger's
 * crypt14 backup of number +1 555 123 4567 and the media it names), that account's key at the
 * account service, and the iPhone whose messenger holds its own chats for the same number.
 */
class MergePhones(root: File) {
    val storage = File(root, "storage")
    val accounts = File(root, "accounts")
    val iphone = File(root, "iphone")
    private val messenger = File(storage, "Android/media/com.whatsapp/WhatsApp")
    private val group = File(iphone, IPhoneStandIn.groupDomain(0))

    /** The granted tree a user picks for the app: Android/media. */
    val mediaTree: Uri = DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:Android/media")

    fun create(): MergePhones {
        System.setProperty("transfer.storage", storage.path)
        System.setProperty(AccountStore.STORE_PROPERTY, accounts.path)
        System.setProperty(IPhoneStandIn.FOLDER_PROPERTY, iphone.path)
        accounts.mkdirs()
        File(accounts, "$NUMBER.properties").writeText("key=$KEY\n")

        val msgstore = File(storage.parentFile, "msgstore.db")
        val db = ChatDatabases.createMsgStore(msgstore)
        val chat = db.insert("chat", null, values("jid_row_id" to db.insert("jid", null, values("raw_string" to ANDROID_FRIEND))))
        for ((i, text) in ANDROID_TEXTS.withIndex()) {
            val media = ANDROID_MEDIA.getOrNull(i - 1)
            val id = db.insert("message", null, values("chat_row_id" to chat, "from_me" to i % 2, "timestamp" to 1_700_000_000_000L + i * 60_000L,
                "message_type" to (if (media == null) 0 else 1), "text_data" to text))
            if (media != null) {
                val file = File(messenger, media).apply { parentFile.mkdirs(); writeText("android picture $i") }
                db.insert("message_media", null, values("message_row_id" to id, "chat_row_id" to chat, "file_path" to media,
                    "file_size" to file.length(), "file_hash" to "hash$i"))
            }
        }
        db.close()
        BackupCipher.write(msgstore, key(), 14, NUMBER.takeLast(2), File(messenger, "Databases/msgstore.db.crypt14"))

        File(iphone, "device.properties").apply { parentFile.mkdirs() }.writeText("udid=$UDID\nversion=16.4\n")
        File(iphone, IPhoneStandIn.appDomain(0) + "/Library/Preferences/net.whatsapp.WhatsApp.plist").apply { parentFile.mkdirs() }.writeText("<plist/>")
        File(group, "Library/Preferences/group.net.whatsapp.WhatsApp.shared.plist").apply { parentFile.mkdirs() }
            .writeText("<plist><dict><key>OwnJabberID</key><string>$NUMBER@s.whatsapp.net</string></dict></plist>")
        val ios = ChatDatabases.createChatStorage(File(group, "ChatStorage.sqlite"))
        val session = ios.insert("ZWACHATSESSION", null, values("ZCONTACTJID" to IPHONE_FRIEND))
        val message = ios.insert("ZWAMESSAGE", null, values("ZCHATSESSION" to session, "ZISFROMME" to 0, "ZMESSAGETYPE" to 1,
            "ZMESSAGEDATE" to 720_000_000.0, "ZTEXT" to IPHONE_TEXT))
        val path = "Media/$IPHONE_FRIEND/iphone.jpg"
        File(group, "Message/$path").apply { parentFile.mkdirs(); writeText("iphone picture") }
        val item = ios.insert("ZWAMEDIAITEM", null, values("ZMESSAGE" to message, "ZMEDIALOCALPATH" to path, "ZFILESIZE" to 14L))
        ios.execSQL("UPDATE ZWAMESSAGE SET ZMEDIAITEM = ? WHERE Z_PK = ?", arrayOf(item, message))
        ios.close()
        return this
    }

    fun close() {
        listOf("transfer.storage", AccountStore.STORE_PROPERTY, IPhoneStandIn.FOLDER_PROPERTY).forEach { System.clearProperty(it) }
    }

    fun attachIPhone(context: Context) = IPhoneStandIn.attach(context)

    /** The last code the account service sent to the number. */
    fun lastCode(): String? = File(accounts, "codes.log").takeIf { it.isFile }?.readLines()?.lastOrNull()?.split(" ")?.getOrNull(3)

    /** The texts of the messenger's chats on the iPhone now. */
    fun iPhoneTexts(): Set<String> {
        val db = SQLiteDatabase.openDatabase(File(group, "ChatStorage.sqlite").path, null, SQLiteDatabase.OPEN_READONLY)
        return db.rawQuery("SELECT ZTEXT FROM ZWAMESSAGE", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }
            .also { db.close() }
    }

    /** The media files of the messenger's chats on the iPhone now, by name. */
    fun iPhoneMedia(): Set<String> = File(group, "Message/Media").walkTopDown().filter { it.isFile }.map { it.name }.toSet()

    private fun key() = ByteArray(32) { KEY.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun values(vararg pairs: Pair<String, Any>) = ContentValues().apply {
        for ((k, v) in pairs) when (v) {
            is Long -> put(k, v)
            is Int -> put(k, v)
            is Double -> put(k, v)
            else -> put(k, v.toString())
        }
    }

    companion object {
        const val CODE = "1"
        const val PHONE = "5551234567"
        const val NUMBER = CODE + PHONE
        const val UDID = "00008030-001A2B3C4D5E6F70"
        const val KEY = "00112233445566778899aabbccddeeff0123456789abcdef0f1e2d3c4b5a6978"
        const val ANDROID_FRIEND = "15550001111@s.whatsapp.net"
        const val IPHONE_FRIEND = "15550002222@s.whatsapp.net"
        const val IPHONE_TEXT = "hello from the iPhone"
        val ANDROID_TEXTS = listOf("hello from Android", "a picture", "another picture")
        val ANDROID_MEDIA = listOf("Media/WhatsApp Images/IMG-A1.jpg", "Media/WhatsApp Images/IMG-A2.jpg")
    }
}
