// Stand-in for the vendor's native library libConvertDB_SDK behind
// com.dalnonia.icarefone.common.jni.ConvertDB: converts the messenger's chat database between its
// Android form (msgstore.db: tables message, message_media, chat, jid, or the older messages) and
// its iPhone form (ChatStorage.sqlite: ZWACHATSESSION, ZWAMESSAGE, ZWAMEDIAITEM), merges two
// iPhone databases, and writes the JSON file maps the app reads next. Backups are iOS backup
// folders (layout in IPhone). Progress is reported as (done, total).
//
// AndroidToIOS(mode, msgstore.db, out, temp): out/<fileID of ChatStorage.sqlite> and
//   out/AndroidToIosFileMap.json, a list of {domain, relativePath, flags (0 file, 2 folder),
//   attachmentPath ("Media/..." as in message_media.file_path), retryFlag (1 when the file is on
//   the phone's storage, so the app's copy is awaited), fileId}. An Android file Media/X is
//   Message/Media/X in the messenger's group domain.
// IOSToAndroid(mode, backup, resources, dbDir): dbDir/msgstore.db and resources/<Media/...> with
//   resources/IosToAndroidFileMap.json {"media_restore": [{local_path, destination_path}]}.
// MergeDatabase(mode, iPhone backup, out/7c): the iPhone's chats are added to the converted
//   ChatStorage.sqlite in out/7c, and out/MergeIosFileMap.json lists the iPhone backup's other
//   files of the messenger ({domain, relativePath, flags, localPath, retryFlag, fileId}).
// MatchAccount(backup, phone): 0 when the number in the messenger's settings
//   (Library/Preferences/<bundle>.plist, key OwnJabberID) is the phone's, 1 when not, -1 when none.
// Codes: 0 done, -1 no database, -2 stopped (StopConvert).
package com.dalnonia.host

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import com.dalnonia.icarefone.common.jni.ConvertDB
import com.google.gson.GsonBuilder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(value = ConvertDB::class, isInAndroidSdk = false)
class ShadowConvertDB {

    private class Message(
        val jid: String,
        val fromMe: Int,
        val timestamp: Long,
        val type: Int,
        val text: String?,
        val mediaPath: String?,
        val mediaSize: Long
    )

    @Implementation
    fun InitRestoreData(name: String?, timestamp: String?) {
        configDir = name
        IPhone.log("convert settings in $name")
    }

    @Implementation
    fun StopConvert() {
        stopped = true
    }

    @Implementation
    fun AndroidToIOS(
        backup_mode: Int,
        backup_path: String?,
        temp_path: String?,
        name: String?,
        listener: ConvertDB.OnProgressListener?
    ): Int {
        stopped = false
        val source = File(backup_path ?: return -1)
        if (!source.exists()) return -1
        val out = File(temp_path ?: return -1)
        out.mkdirs()
        val domain = IPhone.groupDomain(backup_mode)
        val messages = readAndroid(source)
        // Built in the temporary folder, then put in place.
        val scratch = File(name ?: out.absolutePath, "ChatStorage.sqlite")
        scratch.parentFile?.mkdirs()
        scratch.delete()
        val chat = createChatStorage(scratch)
        val entries = ArrayList<Map<String, Any?>>()
        val folders = LinkedHashSet<String>()
        try {
            val sessions = HashMap<String, Long>()
            messages.forEachIndexed { index, m ->
                if (stopped) return -2
                val session = sessions.getOrPut(m.jid) {
                    chat.insert("ZWACHATSESSION", null, ContentValues().apply { put("ZCONTACTJID", m.jid) })
                }
                val media = m.mediaPath?.let { mediaRelative(it) }
                val message = insertIosMessage(chat, session, m.jid, m.fromMe, iosDate(m.timestamp), iosType(m.type), m.text)
                if (media != null) {
                    insertMediaItem(chat, message, media, m.mediaSize)
                    val relativePath = "Message/$media"
                    var parent = relativePath.substringBeforeLast('/', "")
                    while (parent.isNotEmpty() && folders.add(parent)) parent = parent.substringBeforeLast('/', "")
                    entries.add(
                        linkedMapOf(
                            "domain" to domain, "relativePath" to relativePath, "flags" to 0,
                            "attachmentPath" to media, "retryFlag" to if (onPhone(media)) 1 else 0,
                            "fileId" to IPhone.fileId(domain, relativePath)
                        )
                    )
                }
                listener?.OnProgressChange((index + 1).toDouble(), messages.size.toDouble())
            }
        } finally {
            chat.close()
        }
        for (folder in folders) {
            entries.add(0, linkedMapOf("domain" to domain, "relativePath" to folder, "flags" to 2, "retryFlag" to 0,
                "fileId" to IPhone.fileId(domain, folder)))
        }
        scratch.copyTo(File(out, IPhone.fileId(domain, CHAT_STORAGE)), overwrite = true)
        if (scratch.parentFile != out) scratch.delete()
        File(out, "AndroidToIosFileMap.json").writeText(gson.toJson(entries))
        IPhone.log("android to ios: ${messages.size} messages, ${entries.size} files")
        return 0
    }

    @Implementation
    fun IOSToAndroid(
        backup_mode: Int,
        backup_path: String?,
        temp_path: String?,
        target_path: String?,
        listener: ConvertDB.OnProgressListener?
    ): Int {
        stopped = false
        val backup = File(backup_path ?: return -1)
        val domain = IPhone.groupDomain(backup_mode)
        val chatFile = IPhone.stored(backup, IPhone.fileId(domain, CHAT_STORAGE))
        if (!chatFile.exists()) return -1
        val resources = File(temp_path ?: return -1)
        val dbDir = File(target_path ?: return -1)
        resources.mkdirs()
        dbDir.mkdirs()
        val target = File(dbDir, "msgstore.db")
        target.delete()
        val android = SQLiteDatabase.openOrCreateDatabase(target, null)
        android.execSQL("CREATE TABLE jid (_id INTEGER PRIMARY KEY, raw_string TEXT)")
        android.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY, jid_row_id INTEGER)")
        android.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY, chat_row_id INTEGER, from_me INTEGER, timestamp INTEGER, message_type INTEGER, text_data TEXT)")
        android.execSQL("CREATE TABLE message_media (message_row_id INTEGER, file_path TEXT, file_size INTEGER, file_hash TEXT)")
        val chat = SQLiteDatabase.openDatabase(chatFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        val restore = ArrayList<Map<String, String>>()
        val business = backup_mode == 1
        try {
            val chats = HashMap<String, Long>()
            chat.rawQuery(
                "SELECT s.ZCONTACTJID, m.ZISFROMME, m.ZMESSAGEDATE, m.ZMESSAGETYPE, m.ZTEXT, i.ZMEDIALOCALPATH, i.ZFILESIZE " +
                    "FROM ZWAMESSAGE m LEFT JOIN ZWACHATSESSION s ON s.Z_PK = m.ZCHATSESSION " +
                    "LEFT JOIN ZWAMEDIAITEM i ON i.Z_PK = m.ZMEDIAITEM ORDER BY m.Z_PK", null
            ).use { c ->
                val total = c.count
                var done = 0
                while (c.moveToNext()) {
                    if (stopped) return -2
                    val jid = c.getString(0) ?: ""
                    val chatRow = chats.getOrPut(jid) {
                        val jidRow = android.insert("jid", null, ContentValues().apply { put("raw_string", jid) })
                        android.insert("chat", null, ContentValues().apply { put("jid_row_id", jidRow) })
                    }
                    val type = androidType(c.getInt(3))
                    val row = android.insert("message", null, ContentValues().apply {
                        put("chat_row_id", chatRow)
                        put("from_me", c.getInt(1))
                        put("timestamp", androidTime(c.getDouble(2)))
                        put("message_type", type)
                        put("text_data", c.getString(4))
                    })
                    val local = c.getString(5)
                    if (local != null) {
                        val stored = IPhone.stored(backup, IPhone.fileId(domain, "Message/$local"))
                        if (stored.exists()) {
                            val destination = androidMediaPath(local, type, business)
                            val copy = File(resources, destination)
                            stored.copyTo(copy, overwrite = true)
                            android.insert("message_media", null, ContentValues().apply {
                                put("message_row_id", row)
                                put("file_path", destination)
                                put("file_size", copy.length())
                                put("file_hash", IPhone.sha1(copy.absolutePath))
                            })
                            restore.add(mapOf("local_path" to copy.absolutePath, "destination_path" to destination))
                        }
                    }
                    done++
                    listener?.OnProgressChange(done.toDouble(), total.toDouble())
                }
            }
        } finally {
            chat.close()
            android.close()
        }
        File(resources, "IosToAndroidFileMap.json").writeText(gson.toJson(mapOf("media_restore" to restore)))
        IPhone.log("ios to android: ${restore.size} media")
        return 0
    }

    @Implementation
    fun MatchAccount(number: String, account_name: String): Int {
        val backup = File(number)
        val own = IPhone.rows(backup).firstNotNullOfOrNull { row ->
            if (row.relativePath != "Library/Preferences/${row.domain.removePrefix("AppDomain-")}.plist") return@firstNotNullOfOrNull null
            val file = IPhone.stored(backup, row.fileId)
            if (!file.exists()) return@firstNotNullOfOrNull null
            Regex("<key>OwnJabberID</key>\\s*<string>(\\d+)@").find(file.readText())?.groupValues?.get(1)
        } ?: return -1
        val phone = account_name.filter { it.isDigit() }
        val same = own == phone || (phone.length >= 7 && (own.endsWith(phone) || phone.endsWith(own)))
        return if (same) 0 else 1
    }

    @Implementation
    fun MergeDatabase(
        backup_mode: Int,
        curr_db_path: String,
        prev_db_path: String,
        listener: ConvertDB.OnProgressListener?
    ): Int {
        stopped = false
        val domain = IPhone.groupDomain(backup_mode)
        val iPhoneBackup = File(curr_db_path)
        val converted = File(File(prev_db_path), IPhone.fileId(domain, CHAT_STORAGE))
        if (!converted.exists()) return -1
        val rows = IPhone.rows(iPhoneBackup).filter {
            it.domain == domain || it.domain == IPhone.appDomain(backup_mode)
        }
        val merged = SQLiteDatabase.openDatabase(converted.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
        var added = 0
        try {
            val iPhoneChat = IPhone.stored(iPhoneBackup, IPhone.fileId(domain, CHAT_STORAGE))
            if (iPhoneChat.exists()) added = mergeChats(merged, iPhoneChat, listener) ?: return -2
        } finally {
            merged.close()
        }
        val entries = rows.filter { !it.relativePath.startsWith(CHAT_STORAGE) }.map { row ->
            val file = row.flags != 2
            linkedMapOf(
                "domain" to row.domain, "relativePath" to row.relativePath, "flags" to if (file) 0 else 2,
                "localPath" to if (file) IPhone.stored(iPhoneBackup, row.fileId).absolutePath else null,
                "retryFlag" to if (file) 1 else 0, "fileId" to row.fileId
            )
        }
        File(File(prev_db_path).parentFile, "MergeIosFileMap.json").writeText(gson.toJson(entries))
        IPhone.log("merge: $added messages from the iPhone, ${entries.size} files")
        return 0
    }

    /** Adds the iPhone's messages that the converted database lacks; null when stopped. */
    private fun mergeChats(merged: SQLiteDatabase, iPhoneChat: File, listener: ConvertDB.OnProgressListener?): Int? {
        val sessions = HashMap<String, Long>()
        merged.rawQuery("SELECT Z_PK, ZCONTACTJID FROM ZWACHATSESSION", null).use { c ->
            while (c.moveToNext()) sessions[c.getString(1) ?: ""] = c.getLong(0)
        }
        val known = HashSet<String>()
        merged.rawQuery("SELECT ZFROMJID, ZMESSAGEDATE, ZMESSAGETYPE, ZTEXT FROM ZWAMESSAGE", null).use { c ->
            while (c.moveToNext()) known.add(listOf(c.getString(0), c.getDouble(1), c.getInt(2), c.getString(3)).toString())
        }
        val source = SQLiteDatabase.openDatabase(iPhoneChat.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        var added = 0
        try {
            source.rawQuery(
                "SELECT s.ZCONTACTJID, m.ZISFROMME, m.ZMESSAGEDATE, m.ZMESSAGETYPE, m.ZTEXT, i.ZMEDIALOCALPATH, i.ZFILESIZE " +
                    "FROM ZWAMESSAGE m LEFT JOIN ZWACHATSESSION s ON s.Z_PK = m.ZCHATSESSION " +
                    "LEFT JOIN ZWAMEDIAITEM i ON i.Z_PK = m.ZMEDIAITEM ORDER BY m.Z_PK", null
            ).use { c ->
                val total = c.count
                var done = 0
                merged.beginTransaction()
                try {
                    while (c.moveToNext()) {
                        if (stopped) return null
                        val jid = c.getString(0) ?: ""
                        val key = listOf(jid, c.getDouble(2), c.getInt(3), c.getString(4)).toString()
                        if (known.add(key)) {
                            val session = sessions.getOrPut(jid) {
                                merged.insert("ZWACHATSESSION", null, ContentValues().apply { put("ZCONTACTJID", jid) })
                            }
                            val message = insertIosMessage(merged, session, jid, c.getInt(1), c.getDouble(2), c.getInt(3), c.getString(4))
                            c.getString(5)?.let { insertMediaItem(merged, message, it, c.getLong(6)) }
                            added++
                        }
                        done++
                        listener?.OnProgressChange(done.toDouble(), total.toDouble())
                    }
                    merged.setTransactionSuccessful()
                } finally {
                    merged.endTransaction()
                }
            }
        } finally {
            source.close()
        }
        return added
    }

    private fun createChatStorage(file: File): SQLiteDatabase {
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        db.execSQL("CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID TEXT)")
        db.execSQL("CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION INTEGER, ZISFROMME INTEGER, ZMESSAGEDATE REAL, ZMESSAGETYPE INTEGER, ZTEXT TEXT, ZMEDIAITEM INTEGER, ZFROMJID TEXT)")
        db.execSQL("CREATE TABLE ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZMESSAGE INTEGER, ZMEDIALOCALPATH TEXT, ZFILESIZE INTEGER)")
        return db
    }

    private fun insertIosMessage(db: SQLiteDatabase, session: Long, jid: String, fromMe: Int, date: Double, type: Int, text: String?): Long {
        return db.insert("ZWAMESSAGE", null, ContentValues().apply {
            put("ZCHATSESSION", session)
            put("ZISFROMME", fromMe)
            put("ZMESSAGEDATE", date)
            put("ZMESSAGETYPE", type)
            put("ZTEXT", text)
            put("ZFROMJID", jid)
        })
    }

    private fun insertMediaItem(db: SQLiteDatabase, message: Long, localPath: String, size: Long) {
        val item = db.insert("ZWAMEDIAITEM", null, ContentValues().apply {
            put("ZMESSAGE", message)
            put("ZMEDIALOCALPATH", localPath)
            put("ZFILESIZE", size)
        })
        db.execSQL("UPDATE ZWAMESSAGE SET ZMEDIAITEM = ? WHERE Z_PK = ?", arrayOf<Any>(item, message))
    }

    /** The messages of an Android msgstore.db, in either of its two layouts. */
    private fun readAndroid(file: File): List<Message> {
        val db = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        val result = ArrayList<Message>()
        try {
            val sql = if (columns(db, "message").isNotEmpty()) {
                val m = columns(db, "message")
                val media = columns(db, "message_media")
                val chatJid = columns(db, "chat").contains("jid_row_id") && columns(db, "jid").contains("raw_string")
                val jid = when {
                    chatJid -> "j.raw_string"
                    "key_remote_jid" in m -> "m.key_remote_jid"
                    else -> "CAST(m.chat_row_id AS TEXT)"
                }
                "SELECT $jid, ${pick(m, "m.", "from_me", "0")}, ${pick(m, "m.", "timestamp", "0")}, " +
                    "${pick(m, "m.", "message_type", "0")}, ${pick(m, "m.", "text_data", "NULL")}, " +
                    "${pick(media, "mm.", "file_path", "NULL")}, ${pick(media, "mm.", "file_size", "0")} FROM message m" +
                    (if (media.contains("message_row_id")) " LEFT JOIN message_media mm ON mm.message_row_id = m._id" else "") +
                    (if (chatJid) " LEFT JOIN chat c ON c._id = m.chat_row_id LEFT JOIN jid j ON j._id = c.jid_row_id" else "") +
                    " ORDER BY m._id"
            } else {
                val m = columns(db, "messages")
                if (m.isEmpty()) return result
                "SELECT ${pick(m, "", "key_remote_jid", "''")}, ${pick(m, "", "key_from_me", "0")}, " +
                    "${pick(m, "", "timestamp", "0")}, ${pick(m, "", "media_wa_type", "0")}, ${pick(m, "", "data", "NULL")}, " +
                    "NULL, ${pick(m, "", "media_size", "0")} FROM messages ORDER BY _id"
            }
            db.rawQuery(sql, null).use { c ->
                while (c.moveToNext()) {
                    result.add(Message(c.getString(0) ?: "", c.getInt(1), c.getLong(2), c.getInt(3), c.getString(4),
                        c.getString(5)?.takeIf { it.isNotEmpty() }, c.getLong(6)))
                }
            }
        } finally {
            db.close()
        }
        return result
    }

    private fun columns(db: SQLiteDatabase, table: String): Set<String> {
        val names = HashSet<String>()
        db.rawQuery("PRAGMA table_info($table)", null).use { c -> while (c.moveToNext()) names.add(c.getString(1)) }
        return names
    }

    private fun pick(columns: Set<String>, prefix: String, name: String, otherwise: String) =
        if (name in columns) prefix + name else otherwise

    /** "Media/..." from a stored file path, which may also be absolute. */
    private fun mediaRelative(path: String): String? {
        val at = path.indexOf("Media/")
        return if (at >= 0) path.substring(at) else null
    }

    /** Whether the attachment is on the phone's storage, in one of the messenger's folders. */
    private fun onPhone(media: String): Boolean {
        val roots = listOfNotNull(Environment.getExternalStorageDirectory(), System.getProperty("transfer.storage")?.let { File(it) })
        val apps = listOf(
            "Android/media/com.whatsapp/WhatsApp", "WhatsApp",
            "Android/media/com.whatsapp.w4b/WhatsApp Business", "WhatsApp Business",
            "Android/media/com.gbwhatsapp/GBWhatsApp", "GBWhatsApp", "Android/media/com.gbwhatsapp/WhatsApp"
        )
        return roots.any { root -> apps.any { File(File(root, it), media).isFile } }
    }

    /** Android media folders by message type, for iPhone files kept elsewhere than Media/WhatsApp... */
    private fun androidMediaPath(local: String, type: Int, business: Boolean): String {
        val app = if (business) "WhatsApp Business" else "WhatsApp"
        if (local.startsWith("Media/$app ")) return local
        val folder = when (type) {
            1 -> "Images"
            3, 13 -> "Video"
            2 -> "Voice Notes"
            9 -> "Documents"
            20 -> "Stickers"
            else -> "Documents"
        }
        return "Media/$app $folder/" + local.substringAfterLast('/')
    }

    private fun iosType(android: Int): Int = when (android) {
        1 -> 1
        3, 13 -> 2
        2 -> 3
        9 -> 8
        20 -> 15
        else -> android
    }

    private fun androidType(ios: Int): Int = when (ios) {
        1 -> 1
        2 -> 3
        3 -> 2
        8 -> 9
        15 -> 20
        else -> ios
    }

    /** Android times are milliseconds since 1970, the iPhone's seconds since 2001. */
    private fun iosDate(millis: Long): Double = millis / 1000.0 - APPLE_EPOCH

    private fun androidTime(date: Double): Long = ((date + APPLE_EPOCH) * 1000).toLong()

    companion object {
        private const val CHAT_STORAGE = "ChatStorage.sqlite"
        private const val APPLE_EPOCH = 978307200L
        private val gson = GsonBuilder().serializeNulls().create()

        @Volatile
        private var stopped = false

        @Volatile
        private var configDir: String? = null

        @Resetter
        @JvmStatic
        fun resetStandIn() {
            stopped = false
            configDir = null
        }
    }
}
