// Part of the stand-ins for the vendor's native conversion library (see ShadowConvertDB): the two
// chat databases it converts between, in the columns the app and the stand-ins read.
//
// The messenger on Android (msgstore.db):
//   jid(_id, raw_string)                        e.g. "15551234567@s.whatsapp.net"
//   chat(_id, jid_row_id)
//   message(_id, chat_row_id, from_me, timestamp (ms), message_type, text_data)
//       message_type: 0 text, 1 image, 2 audio, 3 video, 9 document, 13 gif, 20 sticker
//   message_media(message_row_id, chat_row_id, file_path ("Media/WhatsApp Images/x.jpg", relative
//       to the messenger's folder), file_size, file_hash (Base64 SHA-256), mime_type)
//   (an older backup may hold only messages(_id, key_remote_jid, key_from_me, timestamp, data,
//    media_wa_type, media_size) instead; it is read without media)
//
// The messenger on the iPhone (ChatStorage.sqlite):
//   ZWACHATSESSION(Z_PK, ZCONTACTJID)
//   ZWAMESSAGE(Z_PK, ZCHATSESSION, ZISFROMME, ZMESSAGETYPE, ZMESSAGEDATE (seconds since
//       2001-01-01), ZTEXT, ZMEDIAITEM)
//       ZMESSAGETYPE: 0 text, 1 photo, 2 video, 3 audio, 8 document, 15 sticker
//   ZWAMEDIAITEM(Z_PK, ZMESSAGE, ZMEDIALOCALPATH ("Media/<chat jid>/<file>", under the group
//       domain's "Message/" folder), ZFILESIZE)
package com.dalnonia.host

import android.database.sqlite.SQLiteDatabase
import java.io.File

object ChatDatabases {
    /** Seconds between 1970-01-01 and 2001-01-01, the iPhone's reference date. */
    private const val REFERENCE_DATE = 978307200.0

    fun createChatStorage(file: File): SQLiteDatabase {
        file.parentFile?.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        db.execSQL("CREATE TABLE IF NOT EXISTS ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZCONTACTJID TEXT)")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION INTEGER, " +
                "ZISFROMME INTEGER, ZMESSAGETYPE INTEGER, ZMESSAGEDATE REAL, ZTEXT TEXT, ZMEDIAITEM INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZMESSAGE INTEGER, " +
                "ZMEDIALOCALPATH TEXT, ZFILESIZE INTEGER)"
        )
        return db
    }

    fun createMsgStore(file: File): SQLiteDatabase {
        file.parentFile?.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        db.execSQL("CREATE TABLE IF NOT EXISTS jid (_id INTEGER PRIMARY KEY, raw_string TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS chat (_id INTEGER PRIMARY KEY, jid_row_id INTEGER)")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS message (_id INTEGER PRIMARY KEY, chat_row_id INTEGER, " +
                "from_me INTEGER, timestamp INTEGER, message_type INTEGER, text_data TEXT)"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS message_media (message_row_id INTEGER PRIMARY KEY, chat_row_id INTEGER, " +
                "file_path TEXT, file_size INTEGER, file_hash TEXT, mime_type TEXT)"
        )
        return db
    }

    fun hasTable(db: SQLiteDatabase, name: String): Boolean {
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(name)).use { c ->
            return c.moveToFirst()
        }
    }

    fun androidToIosType(type: Int): Int = when (type) {
        1 -> 1
        2 -> 3
        3, 13 -> 2
        9 -> 8
        20 -> 15
        else -> 0
    }

    fun iosToAndroidType(type: Int): Int = when (type) {
        1 -> 1
        2 -> 3
        3 -> 2
        8 -> 9
        15 -> 20
        else -> 0
    }

    /** The media folder (after the messenger's name) of an Android message type. */
    fun androidMediaFolder(type: Int): String = when (type) {
        1 -> "Images"
        2 -> "Audio"
        3 -> "Video"
        9 -> "Documents"
        13 -> "Animated Gifs"
        20 -> "Stickers"
        else -> "Documents"
    }

    fun toIosDate(timestampMs: Long): Double = timestampMs / 1000.0 - REFERENCE_DATE

    fun toAndroidTime(iosDate: Double): Long = Math.round((iosDate + REFERENCE_DATE) * 1000.0)
}
