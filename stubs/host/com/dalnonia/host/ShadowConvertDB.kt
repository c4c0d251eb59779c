// Stand-in for the vendor's native library ConvertDB_SDK behind
// com.dalnonia.icarefone.common.jni.ConvertDB: it converts the messenger's chats between the
// Android and the iPhone databases (schemas in ChatDatabases), merges two iPhone chat databases
// and tells whether an iPhone backup belongs to a phone number. Progress goes to the listener as
// (done, total). Files are named as in the iPhone backup layout (IosBackupLayout); the chat
// database of mode 0 (WhatsApp) is ChatStorage.sqlite of domain
// AppDomainGroup-group.net.whatsapp.WhatsApp.shared, of mode 1 the same of ...WhatsAppSMB.shared.
//
// - AndroidToIOS(mode, msgstore.db, out, work): writes the chats as ChatStorage.sqlite to
//   <out>/<its fileID> and AndroidToIosFileMap.json to <out>: a list of MediaModel entries, one
//   per folder (flags 2) and one per media file (flags 0, fileId, attachmentPath = the Android
//   file_path, retryFlag 1: the app copies the file from the messenger's folder while it builds
//   the Manifest, which waits for the copy; a copy that fails or is not chosen clears the flag
//   and the file is left out).
// - IOSToAndroid(mode, backup, resources, out): writes <out>/msgstore.db, copies each media file
//   the backup holds to <resources>/Media/<messenger> <kind>/<file> and lists them in
//   <resources>/IosToAndroidFileMap.json as {"media_restore":[{"destination_path","local_path"}]}.
// - MergeDatabase(mode, iPhone backup, folder): adds the iPhone's chats that are not there yet to
//   the chat database in <folder> (as AndroidToIOS wrote it) and lists the iPhone's files of the
//   messenger in MergeIosFileMap.json next to that folder (localPath = the file in the iPhone
//   backup, retryFlag 1). -103 when the iPhone backup holds no chat database.
// - MatchAccount(number, iPhone backup): 0 when the messenger's account on the iPhone
//   (OwnJabberID in the group domain's Library/Preferences/group.<bundle>.shared.plist) is that
//   number, 1 when it is another, -1 when the backup names none.
// Codes: 0 done, -1 input missing, -2 stopped by StopConvert, -3 output not writable, -4 not a
// chat database. Each step is logged to ConvertDB.log in the folder given to InitRestoreData.
package com.dalnonia.host

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import com.dalnonia.icarefone.common.jni.ConvertDB
import com.google.gson.GsonBuilder
import java.io.File
import java.security.MessageDigest
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(value = ConvertDB::class, isInAndroidSdk = false)
class ShadowConvertDB {

    @Implementation
    fun InitRestoreData(name: String?, timestamp: String?) {
        logDir = name
        log("init restore data, timestamp $timestamp")
    }

    @Implementation
    fun StopConvert() {
        stopped = true
        log("stop")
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
        val source = File(backup_path ?: return INPUT_MISSING)
        if (!source.isFile) return INPUT_MISSING
        val out = File(temp_path ?: return OUTPUT_FAILED)
        val work = File(name ?: temp_path)
        if (!(out.isDirectory || out.mkdirs()) || !(work.isDirectory || work.mkdirs())) return OUTPUT_FAILED
        val domain = IPhoneStandIn.groupDomain(backup_mode)
        val building = File(work, "ChatStorage.sqlite")
        SQLiteDatabase.deleteDatabase(building)

        val android = SQLiteDatabase.openDatabase(source.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        val query = when {
            ChatDatabases.hasTable(android, "message") -> {
                val media = ChatDatabases.hasTable(android, "message_media")
                "SELECT m._id, m.from_me, m.timestamp, m.message_type, m.text_data, j.raw_string, " +
                    (if (media) "mm.file_path, mm.file_size " else "NULL, NULL ") +
                    "FROM message m LEFT JOIN chat c ON c._id = m.chat_row_id " +
                    "LEFT JOIN jid j ON j._id = c.jid_row_id " +
                    (if (media) "LEFT JOIN message_media mm ON mm.message_row_id = m._id " else "") +
                    "ORDER BY m._id"
            }
            ChatDatabases.hasTable(android, "messages") ->
                "SELECT _id, key_from_me, timestamp, media_wa_type, data, key_remote_jid, NULL, media_size " +
                    "FROM messages ORDER BY _id"
            else -> null
        }
        if (query == null) {
            android.close()
            return NOT_A_CHAT_DATABASE
        }
        val ios = ChatDatabases.createChatStorage(building)
        val sessions = HashMap<String, Long>()
        val folders = LinkedHashSet<String>()
        val files = ArrayList<Map<String, Any?>>()
        var code = 0
        ios.beginTransaction()
        try {
            android.rawQuery(query, null).use { c ->
                val total = c.count
                var done = 0
                while (c.moveToNext()) {
                    if (stopped) {
                        code = STOPPED
                        break
                    }
                    val jid = c.getString(5) ?: ""
                    val session = sessions.getOrPut(jid) {
                        ios.insert("ZWACHATSESSION", null, ContentValues().apply { put("ZCONTACTJID", jid) })
                    }
                    val message = ContentValues()
                    message.put("ZCHATSESSION", session)
                    message.put("ZISFROMME", c.getInt(1))
                    message.put("ZMESSAGEDATE", ChatDatabases.toIosDate(c.getLong(2)))
                    message.put("ZMESSAGETYPE", ChatDatabases.androidToIosType(c.getInt(3)))
                    message.put("ZTEXT", c.getString(4))
                    val messageId = ios.insert("ZWAMESSAGE", null, message)
                    val filePath = c.getString(6)
                    if (!filePath.isNullOrEmpty()) {
                        val chatFolder = "Media/" + jid.ifEmpty { "unknown" }
                        val localPath = chatFolder + "/" + filePath.substringAfterLast('/')
                        val mediaId = ios.insert("ZWAMEDIAITEM", null, ContentValues().apply {
                            put("ZMESSAGE", messageId)
                            put("ZMEDIALOCALPATH", localPath)
                            put("ZFILESIZE", c.getLong(7))
                        })
                        ios.update("ZWAMESSAGE", ContentValues().apply { put("ZMEDIAITEM", mediaId) }, "Z_PK = ?", arrayOf(messageId.toString()))
                        folders.addAll(listOf("Message", "Message/Media", "Message/$chatFolder"))
                        val relativePath = "Message/$localPath"
                        files.add(linkedMapOf(
                            "domain" to domain,
                            "relativePath" to relativePath,
                            "flags" to 0,
                            "attachmentPath" to filePath,
                            "retryFlag" to 1,
                            "fileId" to IosBackupLayout.fileId(domain, relativePath)
                        ))
                    }
                    done++
                    listener?.OnProgressChange(done.toDouble(), total.toDouble())
                }
            }
            if (code == 0) ios.setTransactionSuccessful()
        } finally {
            ios.endTransaction()
            ios.close()
            android.close()
        }
        if (code != 0) {
            log("android to ios stopped")
            return code
        }
        building.copyTo(File(out, IosBackupLayout.fileId(domain, "ChatStorage.sqlite")), overwrite = true)
        val entries = folders.map { linkedMapOf<String, Any?>("domain" to domain, "relativePath" to it, "flags" to 2) } + files
        File(out, "AndroidToIosFileMap.json").writeText(gson.toJson(entries))
        log("android to ios: ${sessions.size} chats, ${files.size} media files")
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
        val backup = File(backup_path ?: return INPUT_MISSING)
        val domain = IPhoneStandIn.groupDomain(backup_mode)
        val chat = IosBackupLayout.contentFile(backup, IosBackupLayout.fileId(domain, "ChatStorage.sqlite"))
        if (!chat.isFile) return INPUT_MISSING
        val resources = File(temp_path ?: return OUTPUT_FAILED)
        val dbDir = File(target_path ?: return OUTPUT_FAILED)
        if (!(resources.isDirectory || resources.mkdirs()) || !(dbDir.isDirectory || dbDir.mkdirs())) return OUTPUT_FAILED
        val msgstore = File(dbDir, "msgstore.db")
        SQLiteDatabase.deleteDatabase(msgstore)
        val messenger = if (backup_mode == 1) "WhatsApp Business" else "WhatsApp"

        val ios = SQLiteDatabase.openDatabase(chat.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        if (!ChatDatabases.hasTable(ios, "ZWAMESSAGE")) {
            ios.close()
            return NOT_A_CHAT_DATABASE
        }
        val android = ChatDatabases.createMsgStore(msgstore)
        val chats = HashMap<String, Long>()
        val media = ArrayList<Map<String, String>>()
        var code = 0
        android.beginTransaction()
        try {
            ios.rawQuery(
                "SELECT m.ZISFROMME, m.ZMESSAGEDATE, m.ZMESSAGETYPE, m.ZTEXT, s.ZCONTACTJID, mi.ZMEDIALOCALPATH " +
                    "FROM ZWAMESSAGE m LEFT JOIN ZWACHATSESSION s ON s.Z_PK = m.ZCHATSESSION " +
                    "LEFT JOIN ZWAMEDIAITEM mi ON mi.Z_PK = m.ZMEDIAITEM ORDER BY m.Z_PK", null
            ).use { c ->
                val total = c.count
                var done = 0
                while (c.moveToNext()) {
                    if (stopped) {
                        code = STOPPED
                        break
                    }
                    val jid = c.getString(4) ?: ""
                    val chatId = chats.getOrPut(jid) {
                        val jidId = android.insert("jid", null, ContentValues().apply { put("raw_string", jid) })
                        android.insert("chat", null, ContentValues().apply { put("jid_row_id", jidId) })
                    }
                    val type = ChatDatabases.iosToAndroidType(c.getInt(2))
                    val messageId = android.insert("message", null, ContentValues().apply {
                        put("chat_row_id", chatId)
                        put("from_me", c.getInt(0))
                        put("timestamp", ChatDatabases.toAndroidTime(c.getDouble(1)))
                        put("message_type", type)
                        put("text_data", c.getString(3))
                    })
                    val localPath = c.getString(5)
                    val source = if (localPath.isNullOrEmpty()) null else
                        IosBackupLayout.contentFile(backup, IosBackupLayout.fileId(domain, "Message/$localPath"))
                    if (source != null && source.isFile) {
                        val folder = "Media/$messenger ${ChatDatabases.androidMediaFolder(type)}"
                        val destination = uniquePath(resources, folder, localPath!!.substringAfterLast('/'))
                        val copy = File(resources, destination)
                        copy.parentFile?.mkdirs()
                        source.copyTo(copy, overwrite = true)
                        android.insert("message_media", null, ContentValues().apply {
                            put("message_row_id", messageId)
                            put("chat_row_id", chatId)
                            put("file_path", destination)
                            put("file_size", copy.length())
                            put("file_hash", sha256Base64(copy))
                        })
                        media.add(linkedMapOf("destination_path" to destination, "local_path" to copy.absolutePath))
                    }
                    done++
                    listener?.OnProgressChange(done.toDouble(), total.toDouble())
                }
            }
            if (code == 0) android.setTransactionSuccessful()
        } finally {
            android.endTransaction()
            android.close()
            ios.close()
        }
        if (code != 0) {
            log("ios to android stopped")
            return code
        }
        File(resources, "IosToAndroidFileMap.json").writeText(gson.toJson(mapOf("media_restore" to media)))
        log("ios to android: ${chats.size} chats, ${media.size} media files")
        return 0
    }

    @Implementation
    fun MatchAccount(number: String?, account_name: String?): Int {
        val backup = File(account_name ?: return -1)
        val wanted = number.orEmpty().filter { it.isDigit() }
        for (mode in 0..1) {
            val bundle = IPhoneStandIn.bundle(mode)
            val prefs = IosBackupLayout.contentFile(
                backup,
                IosBackupLayout.fileId(IPhoneStandIn.groupDomain(mode), "Library/Preferences/group.$bundle.shared.plist")
            )
            if (!prefs.isFile) continue
            val own = OWN_JID.find(prefs.readText())?.groupValues?.get(1) ?: continue
            val result = if (wanted.isNotEmpty() && own.substringBefore('@').filter { it.isDigit() } == wanted) 0 else 1
            log("match account: $result")
            return result
        }
        return -1
    }

    @Implementation
    fun MergeDatabase(
        backup_mode: Int,
        curr_db_path: String,
        prev_db_path: String,
        listener: ConvertDB.OnProgressListener?
    ): Int {
        stopped = false
        val iphoneBackup = File(curr_db_path)
        val domain = IPhoneStandIn.groupDomain(backup_mode)
        val chatName = IosBackupLayout.fileId(domain, "ChatStorage.sqlite")
        val phoneDb = IosBackupLayout.contentFile(iphoneBackup, chatName)
        if (!phoneDb.isFile) return NO_IOS_DATA
        val target = File(File(prev_db_path), chatName)
        if (!target.isFile) return INPUT_MISSING

        val merged = SQLiteDatabase.openDatabase(target.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
        val phone = SQLiteDatabase.openDatabase(phoneDb.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        val sessions = HashMap<String, Long>()
        val known = HashSet<String>()
        merged.rawQuery("SELECT Z_PK, ZCONTACTJID FROM ZWACHATSESSION", null).use { c ->
            while (c.moveToNext()) sessions[c.getString(1) ?: ""] = c.getLong(0)
        }
        merged.rawQuery(
            "SELECT s.ZCONTACTJID, m.ZMESSAGEDATE, m.ZMESSAGETYPE, m.ZTEXT FROM ZWAMESSAGE m " +
                "LEFT JOIN ZWACHATSESSION s ON s.Z_PK = m.ZCHATSESSION", null
        ).use { c ->
            while (c.moveToNext()) known.add(messageKey(c.getString(0), c.getDouble(1), c.getInt(2), c.getString(3)))
        }
        var code = 0
        var added = 0
        merged.beginTransaction()
        try {
            phone.rawQuery(
                "SELECT s.ZCONTACTJID, m.ZMESSAGEDATE, m.ZMESSAGETYPE, m.ZTEXT, m.ZISFROMME, mi.ZMEDIALOCALPATH, mi.ZFILESIZE " +
                    "FROM ZWAMESSAGE m LEFT JOIN ZWACHATSESSION s ON s.Z_PK = m.ZCHATSESSION " +
                    "LEFT JOIN ZWAMEDIAITEM mi ON mi.Z_PK = m.ZMEDIAITEM ORDER BY m.Z_PK", null
            ).use { c ->
                val total = c.count
                var done = 0
                while (c.moveToNext()) {
                    if (stopped) {
                        code = STOPPED
                        break
                    }
                    val jid = c.getString(0) ?: ""
                    if (known.add(messageKey(jid, c.getDouble(1), c.getInt(2), c.getString(3)))) {
                        val session = sessions.getOrPut(jid) {
                            merged.insert("ZWACHATSESSION", null, ContentValues().apply { put("ZCONTACTJID", jid) })
                        }
                        val messageId = merged.insert("ZWAMESSAGE", null, ContentValues().apply {
                            put("ZCHATSESSION", session)
                            put("ZISFROMME", c.getInt(4))
                            put("ZMESSAGEDATE", c.getDouble(1))
                            put("ZMESSAGETYPE", c.getInt(2))
                            put("ZTEXT", c.getString(3))
                        })
                        if (!c.isNull(5)) {
                            val mediaId = merged.insert("ZWAMEDIAITEM", null, ContentValues().apply {
                                put("ZMESSAGE", messageId)
                                put("ZMEDIALOCALPATH", c.getString(5))
                                put("ZFILESIZE", c.getLong(6))
                            })
                            merged.update("ZWAMESSAGE", ContentValues().apply { put("ZMEDIAITEM", mediaId) }, "Z_PK = ?", arrayOf(messageId.toString()))
                        }
                        added++
                    }
                    done++
                    listener?.OnProgressChange(done.toDouble(), total.toDouble())
                }
            }
            if (code == 0) merged.setTransactionSuccessful()
        } finally {
            merged.endTransaction()
            merged.close()
            phone.close()
        }
        if (code != 0) {
            log("merge stopped")
            return code
        }
        val domains = setOf(IPhoneStandIn.appDomain(backup_mode), domain)
        val entries = IosBackupLayout.readEntries(iphoneBackup)
            .filter { it.domain in domains && !it.relativePath.startsWith("ChatStorage.sqlite") }
            .sortedBy { it.flags != IosBackupLayout.FLAG_FOLDER }
            .map { entry ->
                if (entry.flags == IosBackupLayout.FLAG_FOLDER) {
                    linkedMapOf<String, Any?>("domain" to entry.domain, "relativePath" to entry.relativePath, "flags" to 2)
                } else {
                    linkedMapOf<String, Any?>(
                        "domain" to entry.domain,
                        "relativePath" to entry.relativePath,
                        "flags" to 0,
                        "localPath" to IosBackupLayout.contentFile(iphoneBackup, entry.fileId).absolutePath,
                        "retryFlag" to 1,
                        "fileId" to entry.fileId
                    )
                }
            }
        val mapFolder = File(prev_db_path).parentFile ?: File(prev_db_path)
        File(mapFolder, "MergeIosFileMap.json").writeText(gson.toJson(entries))
        log("merge: $added messages added, ${entries.size} iPhone entries listed")
        return 0
    }

    private fun messageKey(jid: String?, date: Double, type: Int, text: String?) = "$jid|${Math.round(date)}|$type|$text"

    /** "<folder>/<name>", or with a number before the extension when that file is already taken. */
    private fun uniquePath(root: File, folder: String, name: String): String {
        var candidate = "$folder/$name"
        var n = 1
        while (File(root, candidate).exists()) {
            val dot = name.lastIndexOf('.')
            candidate = if (dot > 0) "$folder/${name.substring(0, dot)}-$n${name.substring(dot)}" else "$folder/$name-$n"
            n++
        }
        return candidate
    }

    private fun sha256Base64(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
    }

    companion object {
        const val INPUT_MISSING = -1
        const val STOPPED = -2
        const val OUTPUT_FAILED = -3
        const val NOT_A_CHAT_DATABASE = -4
        const val NO_IOS_DATA = -103
        private val OWN_JID = Regex("<key>OwnJabberID</key>\\s*<string>([^<]*)</string>")
        private val gson = GsonBuilder().disableHtmlEscaping().create()

        @Volatile
        private var logDir: String? = null

        @Volatile
        private var stopped = false

        @Synchronized
        private fun log(line: String) {
            val dir = logDir ?: return
            File(dir).mkdirs()
            File(dir, "ConvertDB.log").appendText(line + "\n")
        }

        @Resetter
        @JvmStatic
        fun resetStandIn() {
            logDir = null
            stopped = false
        }
    }
}
