// Stand-in for the iPhone on USB, as the vendor's native libraries (libTSusbmuxd, libAndroid2Ios,
// libIos2Android) see it; used by ShadowConnectLoader, ShadowBackupHandle and ShadowIPhoneUsbManager.
//
// Setting (system property):
//   transfer.iphone   the folder that is the iPhone. While it exists, the iPhone is plugged in.
//
// The folder:
//   device.properties   udid=<the iPhone's UDID>            (default: SHA-1 of the folder's path)
//                       version=<iOS version, e.g. 16.1>    (default 16.1)
//                       name=<product name>                 (default iPhone)
//                       backupPassword=<password>           (absent or empty: backups have none)
//                       findMy=true                          (Find My iPhone is on: no restore)
//   domains/<domain>/<relativePath>
//                       the iPhone's files, by backup domain: the messenger is installed when
//                       domains/AppDomain-net.whatsapp.WhatsApp (WhatsApp Business:
//                       AppDomain-net.whatsapp.WhatsAppSMB) exists; its chats and media are in
//                       AppDomainGroup-group.net.whatsapp.WhatsApp(SMB).shared; the iPhone's own
//                       settings are in HomeDomain.
//
// A backup of it has the layout iTunes uses: <backup folder>/<UDID>/Manifest.db (table Files:
// fileID, domain, relativePath, flags 1 file / 2 folder, file) and each file stored as
// <first two characters of fileID>/<fileID>, fileID being the SHA-1 of "<domain>-<relativePath>".
package com.dalnonia.host

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.security.MessageDigest
import java.util.Properties

object IPhone {
    const val WHATSAPP = "net.whatsapp.WhatsApp"
    const val WABUSINESS = "net.whatsapp.WhatsAppSMB"

    /** The iPhone's folder, or null when no iPhone is plugged in. */
    val folder: File?
        get() = System.getProperty("transfer.iphone")?.let { File(it) }?.takeIf { it.isDirectory }

    /** False after the cable was pulled (plugOut), until plugIn. */
    @Volatile
    var plugged = true

    val attached: Boolean get() = plugged && folder != null

    /** The usbmuxd working folder given to TsUsbInit; null until then. */
    @Volatile
    var workDir: String? = null

    /** True while the iPhone is added to usbmuxd (TsUsbAddDevice until TsUsbRemoveDevice). */
    @Volatile
    var added = false

    /** The restore's progress, 0 to 100. */
    @Volatile
    var progress = 0.0

    /** The native log file (And2IosLogCreater / Ios2AndLogCreater). */
    @Volatile
    var logFile: String? = null

    /** True while the iPhone is added and still plugged in. */
    val connected: Boolean get() = added && attached

    fun log(line: String) {
        val path = logFile ?: return
        synchronized(this) {
            File(path).also { it.parentFile?.mkdirs() }.appendText("[usb] $line\n")
        }
    }

    private fun properties(): Properties {
        val p = Properties()
        folder?.let { File(it, "device.properties") }?.takeIf { it.exists() }?.inputStream()?.use { p.load(it) }
        return p
    }

    fun property(name: String): String? = properties().getProperty(name)?.trim()?.takeIf { it.isNotEmpty() }

    @Synchronized
    fun setProperty(name: String, value: String?) {
        val dir = folder ?: return
        val p = properties()
        if (value == null) p.remove(name) else p.setProperty(name, value)
        File(dir, "device.properties").outputStream().use { p.store(it, null) }
    }

    val udid: String? get() = folder?.let { property("udid") ?: sha1(it.absolutePath) }
    val version: String? get() = folder?.let { property("version") ?: "16.1" }
    val productName: String get() = property("name") ?: "iPhone"

    fun bundle(mode: Int): String = if (mode == 1) WABUSINESS else WHATSAPP

    fun appDomain(mode: Int) = "AppDomain-" + bundle(mode)

    fun groupDomain(mode: Int) = "AppDomainGroup-group." + bundle(mode) + ".shared"

    fun isInstalled(mode: Int): Boolean = folder?.let { File(it, "domains/" + appDomain(mode)).isDirectory } ?: false

    /** The iPhone's files of these domains, as (domain, relativePath, file). */
    fun files(domains: (String) -> Boolean): List<Triple<String, String, File>> {
        val root = folder?.let { File(it, "domains") } ?: return emptyList()
        return (root.listFiles() ?: emptyArray()).filter { it.isDirectory && domains(it.name) }.flatMap { domain ->
            domain.walkTopDown().filter { it.isFile }.map {
                Triple(domain.name, it.relativeTo(domain).invariantSeparatorsPath, it)
            }.toList()
        }
    }

    fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    fun fileId(domain: String, relativePath: String) = sha1("$domain-$relativePath")

    /** Where a backup stores the file with this id. */
    fun stored(backup: File, fileId: String) = File(File(backup, fileId.substring(0, 2)), fileId)

    /** Opens a backup's Manifest.db, creating its tables when they are missing. */
    fun openManifest(backup: File): SQLiteDatabase {
        backup.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(File(backup, "Manifest.db"), null)
        db.execSQL("CREATE TABLE IF NOT EXISTS Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB);")
        db.execSQL("CREATE TABLE IF NOT EXISTS Properties (\"key\" TEXT PRIMARY KEY, value BLOB);")
        return db
    }

    fun putRow(db: SQLiteDatabase, domain: String, relativePath: String, flags: Int, size: Long) {
        val values = ContentValues()
        values.put("fileID", fileId(domain, relativePath))
        values.put("domain", domain)
        values.put("relativePath", relativePath)
        values.put("flags", flags)
        values.put("file", "size=$size".toByteArray(Charsets.UTF_8))
        db.insertWithOnConflict("Files", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    data class Row(val fileId: String, val domain: String, val relativePath: String, val flags: Int)

    /** The rows of a backup's Manifest.db; none when it has no manifest. */
    fun rows(backup: File): List<Row> {
        if (!File(backup, "Manifest.db").exists()) return emptyList()
        val db = SQLiteDatabase.openDatabase(File(backup, "Manifest.db").absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        val rows = ArrayList<Row>()
        db.rawQuery("SELECT fileID, domain, relativePath, flags FROM Files", null).use { c ->
            while (c.moveToNext()) rows.add(Row(c.getString(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getInt(3)))
        }
        db.close()
        return rows
    }

    /**
     * Writes the files into a backup folder in the layout above; progress(done, total) after
     * each file.
     */
    fun writeBackup(backup: File, files: List<Triple<String, String, File>>, progress: (Int, Int) -> Unit) {
        val db = openManifest(backup)
        try {
            val folders = HashSet<Pair<String, String>>()
            files.forEachIndexed { index, (domain, relativePath, file) ->
                var parent = relativePath.substringBeforeLast('/', "")
                while (parent.isNotEmpty() && folders.add(domain to parent)) {
                    putRow(db, domain, parent, 2, 0)
                    parent = parent.substringBeforeLast('/', "")
                }
                file.copyTo(stored(backup, fileId(domain, relativePath)), overwrite = true)
                putRow(db, domain, relativePath, 1, file.length())
                progress(index + 1, files.size)
            }
        } finally {
            db.close()
        }
    }

    /**
     * Restores a backup folder onto the iPhone: every file row is copied to its domain folder,
     * every folder row created; progress(done, total) after each row. False when a file row has
     * no stored file.
     */
    fun restore(backup: File, progress: (Int, Int) -> Unit): Boolean {
        val root = File(folder ?: return false, "domains")
        val rows = rows(backup)
        var complete = true
        rows.forEachIndexed { index, row ->
            val target = File(File(root, row.domain), row.relativePath)
            if (row.flags == 2) {
                target.mkdirs()
            } else {
                val source = stored(backup, row.fileId)
                if (source.exists()) source.copyTo(target, overwrite = true) else complete = false
            }
            progress(index + 1, rows.size)
        }
        return complete
    }

    @JvmStatic
    fun reset() {
        plugged = true
        workDir = null
        added = false
        progress = 0.0
        logFile = null
    }
}
