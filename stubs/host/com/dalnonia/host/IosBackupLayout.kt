// Part of the stand-ins for the vendor's native iPhone libraries (see ShadowConnectLoader,
// ShadowBackupHandle, ShadowConvertDB, ShadowDBCreater): the iPhone backup layout they all read
// and write, the one the app's view models use too.
//
// A backup is a folder (named by the iPhone's UDID once it belongs to a device) that holds
//   Manifest.db            table Files(fileID, domain, relativePath, flags, file): one row per
//                          entry, flags 1 a file, 2 a folder; file holds "size=<bytes>" for files
//   <xx>/<fileID>          each file's content, fileID being the lowercase hex SHA-1 of
//                          "<domain>-<relativePath>" and xx its first two characters
package com.dalnonia.host

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.security.MessageDigest

object IosBackupLayout {
    const val MANIFEST = "Manifest.db"
    const val FLAG_FILE = 1
    const val FLAG_FOLDER = 2

    class Entry(val fileId: String, val domain: String, val relativePath: String, val flags: Int)

    fun fileId(domain: String, relativePath: String): String = sha1Hex("$domain-$relativePath")

    /** Where the content of [fileId] is kept in [backup]. */
    fun contentFile(backup: File, fileId: String): File = File(File(backup, fileId.substring(0, 2)), fileId)

    fun sha1Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it) }
    }

    /** Opens [backup]/Manifest.db, creating it with the schema the app gives it when missing. */
    fun openManifest(backup: File): SQLiteDatabase {
        backup.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(File(backup, MANIFEST), null)
        db.execSQL("CREATE TABLE IF NOT EXISTS Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB);")
        db.execSQL("CREATE TABLE IF NOT EXISTS Properties (\"key\" TEXT PRIMARY KEY, value BLOB);")
        return db
    }

    /** Adds or replaces the row of one entry; [content] is the file's content (null for a folder). */
    fun putEntry(db: SQLiteDatabase, domain: String, relativePath: String, flags: Int, content: File?) {
        val values = ContentValues()
        values.put("fileID", fileId(domain, relativePath))
        values.put("domain", domain)
        values.put("relativePath", relativePath)
        values.put("flags", flags)
        if (flags == FLAG_FILE) {
            val size = if (content != null && content.isFile) content.length() else 0L
            values.put("file", "size=$size".toByteArray(Charsets.UTF_8))
        } else {
            values.putNull("file")
        }
        db.insertWithOnConflict("Files", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The rows of [backup]/Manifest.db, or an empty list when there is none. */
    fun readEntries(backup: File): List<Entry> {
        val manifest = File(backup, MANIFEST)
        if (!manifest.isFile) return emptyList()
        val db = SQLiteDatabase.openDatabase(manifest.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        val entries = ArrayList<Entry>()
        db.rawQuery("SELECT fileID, domain, relativePath, flags FROM Files", null).use { c ->
            while (c.moveToNext()) {
                entries.add(Entry(c.getString(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getInt(3)))
            }
        }
        db.close()
        return entries
    }

    /**
     * Writes the files of [domains] found in [dataRoot] (one folder per domain, as the stand-in
     * iPhone keeps its data) into [backup] in the backup layout. [onFile] gets (done, total).
     */
    fun writeBackup(dataRoot: File, domains: List<String>, backup: File, onFile: (Int, Int) -> Unit) {
        val items = ArrayList<Pair<String, File>>()
        for (domain in domains) {
            val root = File(dataRoot, domain)
            root.walkTopDown().filter { it != root }.forEach { items.add(domain to it) }
        }
        val db = openManifest(backup)
        db.beginTransaction()
        try {
            items.forEachIndexed { index, (domain, file) ->
                val relativePath = file.relativeTo(File(dataRoot, domain)).invariantSeparatorsPath
                if (file.isDirectory) {
                    putEntry(db, domain, relativePath, FLAG_FOLDER, null)
                } else {
                    val target = contentFile(backup, fileId(domain, relativePath))
                    target.parentFile?.mkdirs()
                    file.copyTo(target, overwrite = true)
                    putEntry(db, domain, relativePath, FLAG_FILE, target)
                }
                onFile(index + 1, items.size)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            db.close()
        }
    }
}
