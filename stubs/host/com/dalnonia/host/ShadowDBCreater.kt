// Stand-in for the vendor's native library AppdataBackup behind
// com.dalnonia.icarefone.common.jni.DBCreater: the editing of an iPhone backup's Manifest.db
// (layout in IosBackupLayout).
//
// - AppdataBackupOpen(folder) opens <folder>/Manifest.db, which the app has created, and answers
//   a handle (0 when there is no such file).
// - AppdataBackupBeginEdit / ExecuteEdit / EndEdit: an edit records each file given: flags 0 a
//   file (value = where its content lies in the backup, fileID = SHA-1 of "domain-relativePath"),
//   any other flags a folder. EndEdit with commit_flag 1 writes the edit's records, otherwise they
//   are dropped. Codes: 0 done, -1 unknown handle, -2 no edit begun, -3 no domain or path.
package com.dalnonia.host

import com.dalnonia.icarefone.common.jni.DBCreater
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(value = DBCreater::class, isInAndroidSdk = false)
class ShadowDBCreater {

    private class Record(val domain: String, val relativePath: String, val flags: Int, val content: File?)

    private class Backup(val folder: File) {
        var edit: MutableList<Record>? = null
    }

    @Implementation
    fun AppdataBackupOpen(db_path: String?): Long {
        val folder = File(db_path ?: return 0L)
        if (!File(folder, IosBackupLayout.MANIFEST).isFile) return 0L
        val handle = nextHandle.incrementAndGet()
        backups[handle] = Backup(folder)
        return handle
    }

    @Implementation
    fun AppdataBackupBeginEdit(dbptr: Long): Int {
        val backup = backups[dbptr] ?: return UNKNOWN_HANDLE
        backup.edit = ArrayList()
        return 0
    }

    @Implementation
    fun AppdataBackupExecuteEdit(dbptr: Long, key: String?, field: String?, value: String?, flags: Int): Int {
        val backup = backups[dbptr] ?: return UNKNOWN_HANDLE
        val edit = backup.edit ?: return NO_EDIT
        if (key.isNullOrEmpty() || field.isNullOrEmpty()) return NO_PATH
        if (flags == 0) {
            edit.add(Record(key, field, IosBackupLayout.FLAG_FILE, value?.let { File(it) }))
        } else {
            edit.add(Record(key, field, IosBackupLayout.FLAG_FOLDER, null))
        }
        return 0
    }

    @Implementation
    fun AppdataBackupEndEdit(dbptr: Long, commit_flag: Int): Int {
        val backup = backups[dbptr] ?: return UNKNOWN_HANDLE
        val edit = backup.edit ?: return NO_EDIT
        backup.edit = null
        if (commit_flag != 1 || edit.isEmpty()) return 0
        synchronized(ShadowDBCreater::class.java) {
            val db = IosBackupLayout.openManifest(backup.folder)
            db.beginTransaction()
            try {
                for (record in edit) {
                    IosBackupLayout.putEntry(db, record.domain, record.relativePath, record.flags, record.content)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.close()
            }
        }
        return 0
    }

    @Implementation
    fun AppdataBackupClose(dbptr: Long): Int {
        return if (backups.remove(dbptr) != null) 0 else UNKNOWN_HANDLE
    }

    companion object {
        const val UNKNOWN_HANDLE = -1
        const val NO_EDIT = -2
        const val NO_PATH = -3
        private val backups = ConcurrentHashMap<Long, Backup>()
        private val nextHandle = AtomicLong()

        @Resetter
        @JvmStatic
        fun resetStandIn() {
            backups.clear()
        }
    }
}
