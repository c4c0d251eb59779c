// Stand-in for the vendor's native library libAppdataBackup behind
// com.dalnonia.icarefone.common.jni.DBCreater: edits the Manifest.db of an iOS backup folder
// (layout in IPhone). Open gives a handle (0 when the folder has no Manifest.db); the edits between
// BeginEdit and EndEdit(commit 1) are written together; each edit records one row: flags 0 a file
// (its path is given; the file is put at its place in the backup when it is elsewhere), flags 2 a
// folder (no path). Codes: 0 done, -1 unknown handle or no edit begun, -2 the given file is
// missing.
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

    private class Edit(val domain: String, val relativePath: String, val flags: Int, val size: Long)

    private class Backup(val folder: File) {
        var edits: MutableList<Edit>? = null
    }

    @Implementation
    fun AppdataBackupOpen(db_path: String?): Long {
        val folder = File(db_path ?: return 0)
        if (!File(folder, "Manifest.db").exists()) return 0
        val handle = next.incrementAndGet()
        open[handle] = Backup(folder)
        return handle
    }

    @Implementation
    fun AppdataBackupBeginEdit(dbptr: Long): Int {
        val backup = open[dbptr] ?: return -1
        backup.edits = ArrayList()
        return 0
    }

    @Implementation
    fun AppdataBackupExecuteEdit(dbptr: Long, key: String?, field: String?, value: String?, flags: Int): Int {
        val backup = open[dbptr] ?: return -1
        val edits = backup.edits ?: return -1
        val domain = key ?: return -1
        val relativePath = field ?: return -1
        if (flags == 2 || value == null) {
            edits.add(Edit(domain, relativePath, 2, 0))
            return 0
        }
        val file = File(value)
        if (!file.exists()) return -2
        val place = IPhone.stored(backup.folder, IPhone.fileId(domain, relativePath))
        if (file.absolutePath != place.absolutePath) file.copyTo(place, overwrite = true)
        edits.add(Edit(domain, relativePath, 1, file.length()))
        return 0
    }

    @Implementation
    fun AppdataBackupEndEdit(dbptr: Long, commit_flag: Int): Int {
        val backup = open[dbptr] ?: return -1
        val edits = backup.edits ?: return -1
        backup.edits = null
        if (commit_flag != 1) return 0
        synchronized(ShadowDBCreater::class.java) {
            val db = IPhone.openManifest(backup.folder)
            try {
                db.beginTransaction()
                edits.forEach { IPhone.putRow(db, it.domain, it.relativePath, it.flags, it.size) }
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
        return if (open.remove(dbptr) != null) 0 else -1
    }

    companion object {
        private val next = AtomicLong()
        private val open = ConcurrentHashMap<Long, Backup>()

        @Resetter
        @JvmStatic
        fun resetStandIn() {
            open.clear()
        }
    }
}
