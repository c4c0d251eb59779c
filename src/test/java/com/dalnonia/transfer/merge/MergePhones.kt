package com.dalnonia.transfer.merge

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.DocumentsContract
import com.dalnonia.host.AccountStore
import com.dalnonia.host.BackupCipher
import com.dalnonia.host.ChatDatabases
import com.dalnonia.host.IPhoneStandIn
import com.dalnonia.host.IosBackupLayout
import com.dalnonia.host.StorageDocumentsProvider
import com.dalnonia.transfer.TestApp
import java.io.File
import org.robolectric.Robolectric
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.BackupAppType
import unnamed.BackupFileFinder
import unnamed.PermissionChecker

/**
 * The two phones of a merge on the stand-ins: the Android phone's shared storage (its messenger's
 * backup of number +1 555 123 4567, crypt14 or crypt15, and the media it names), that account's
 * key at the account service, and the iPhone (IPhoneStandIn.prepare) whose messenger holds its own
 * chat for the same number. The app's working folders start empty, as on a phone the app has not worked on yet.
 */
class MergePhones(root: File, private val format: Int = 14) {
    val storage = File(root, "storage")
    val accounts = File(root, "accounts")
    val iphone = File(root, "iphone")
    val messenger = File(storage, "Android/media/com.whatsapp/WhatsApp")
    private val msgstore = File(root, "msgstore.db")
    private val group = File(iphone, IPhoneStandIn.groupDomain(0))

    /** The texts of the iPhone's own chats before the merge. */
    lateinit var iPhoneTexts: Set<String>
        private set

    /** The granted tree a user picks for the app: Android/media. */
    val mediaTree: Uri = DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:Android/media")

    fun create(): MergePhones {
        System.setProperty("transfer.storage", storage.path)
        System.setProperty(AccountStore.STORE_PROPERTY, accounts.path)
        listOf(AppConfig.waIosKeyDir, AppConfig.waIosDbDir, AppConfig.waIosUsbDir, AppConfig.mergeBackupDir, AppConfig.rDir)
            .forEach { File(it).deleteRecursively() }
        AppPrefs.getInstance().run { featureFlagA = true; featureFlagB = true; featureFlagC = true; featureFlagD = true; featureFlagE = true; featureFlagF = true; featureFlagG = true }
        accounts.mkdirs()
        File(accounts, "$NUMBER.properties").writeText("key=$KEY\n")

        val db = ChatDatabases.createMsgStore(msgstore)
        val chat = db.insert("chat", null, values("jid_row_id" to db.insert("jid", null, values("raw_string" to ANDROID_FRIEND))))
        for ((i, text) in ANDROID_TEXTS.withIndex()) {
            val media = ANDROID_MEDIA.getOrNull(i - 1)
            val id = db.insert("message", null, values("chat_row_id" to chat, "from_me" to i % 2, "timestamp" to 1_700_000_000_000L + i * 60_000L,
                "message_type" to (if (media == null) 0 else MEDIA_TYPES[i - 1]), "text_data" to text))
            if (media != null) {
                val file = File(messenger, media).apply { parentFile.mkdirs(); writeText("android file $i") }
                db.insert("message_media", null, values("message_row_id" to id, "chat_row_id" to chat, "file_path" to media,
                    "file_size" to file.length(), "file_hash" to "hash$i"))
            }
        }
        db.close()
        BackupCipher.write(msgstore, key(), format, NUMBER.takeLast(2), File(messenger, "Databases/msgstore.db.crypt$format"))

        IPhoneStandIn.prepare(iphone, phone = NUMBER, chats = 1)
        iPhoneTexts = texts()
        TestApp.resetUsb()
        return this
    }

    fun close() {
        listOf("transfer.storage", AccountStore.STORE_PROPERTY, IPhoneStandIn.FOLDER_PROPERTY).forEach { System.clearProperty(it) }
    }

    /** As on the backup screen: the user granted Android/media and chose the messenger's latest backup. */
    fun pickBackup(context: Context) {
        PermissionChecker.saveUriPermission(Robolectric.buildActivity(Activity::class.java).get(), mediaTree)
        AppPrefs.getInstance().saveMergeApp(context, BackupAppType.WhatsApp)
        AppPrefs.getInstance().saveBackupFile(context, BackupFileFinder.findBackupFile(BackupAppType.WhatsApp.value))
    }

    /** As after the fetch: the iPhone's messenger data backed up into the merge folder. */
    fun fetchIPhone() = IosBackupLayout.writeBackup(iphone, IPhoneStandIn.appDomains(iphone, 0), File(AppConfig.mergeBackupDir, UDID)) { _, _ -> }

    /** As after the decrypt: the backup's database in the app's database folder. */
    fun decrypt() = msgstore.copyTo(File(AppConfig.waIosDbDir, "msgstore.db"), overwrite = true)

    /** Where the fetched iPhone backup keeps the content of [relativePath] of the messenger's group domain. */
    fun fetchedFile(relativePath: String) =
        IosBackupLayout.contentFile(File(AppConfig.mergeBackupDir, UDID), IosBackupLayout.fileId(group.name, relativePath))

    fun attachIPhone(context: Context) = IPhoneStandIn.attach(context)

    /** The last code the account service sent to the number. */
    fun lastCode(): String? = File(accounts, "codes.log").takeIf { it.isFile }?.readLines()?.lastOrNull()?.split(" ")?.getOrNull(3)

    /** The texts of the messenger's chats in the chat database [file] (the iPhone's by default). */
    fun texts(file: File = File(group, "ChatStorage.sqlite")): Set<String> {
        val db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
        return db.rawQuery("SELECT ZTEXT FROM ZWAMESSAGE WHERE ZTEXT IS NOT NULL", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }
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
        const val UDID = IPhoneStandIn.TEST_UDID
        const val KEY = "00112233445566778899aabbccddeeff0123456789abcdef0f1e2d3c4b5a6978"
        const val ANDROID_FRIEND = "15550001111@s.whatsapp.net"
        const val IPHONE_FRIEND = "15550000001@s.whatsapp.net"
        val ANDROID_TEXTS = listOf("hello from Android", "a picture", "a voice note", "a document")
        val ANDROID_MEDIA = listOf("Media/WhatsApp Images/IMG-A1.jpg", "Media/WhatsApp Voice Notes/PTT-A2.opus", "Media/WhatsApp Documents/DOC-A3.pdf")
        private val MEDIA_TYPES = listOf(1, 2, 9)
        const val IPHONE_PHOTO = "IMG-1.jpg"
        val ALL_MEDIA = setOf("IMG-A1.jpg", "PTT-A2.opus", "DOC-A3.pdf", IPHONE_PHOTO)
    }
}
