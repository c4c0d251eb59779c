package unnamed

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.annotation.WorkerThread
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object FileCopier {

    @WorkerThread
    fun resolveBackupPath(context: Context): String {

        val backupFile = AppPrefs.lazyInstance.getBackupFile(context)

        val backupPath = backupFile?.path

        // On API 30 and up the stored path is parsed as a content Uri and copied into rDir; below
        // that it is returned unchanged.
        return if (Build.VERSION.SDK_INT >= 30) {
            if (backupPath.isNullOrEmpty()) return ""
            LogReporter.instance.submitIosLog("copy from: $backupPath")

            val src = DocumentFile.fromSingleUri(context, Uri.parse(backupPath))
            if (src == null || !src.exists()) return ""

            val dateStr = FormatUtils2.formatFileTime(src.lastModified())
            // The last 7 characters of the name become the suffix, so "msgstore.db.crypt15" gives
            // "crypt15".
            val ext = src.name?.substring(src.name!!.length - 7)

            val finalPath = "${AppConfig.rDir}msgstore-$dateStr.db.$ext"
            // The name depends on the modification date and suffix, so an unchanged backup is
            // copied only once.
            if (!File(finalPath).exists()) {
                copyUriToFile(context, Uri.parse(backupPath), finalPath)
            }
            return finalPath
        } else {
            backupPath ?: ""
        }
    }

    fun copyUriToFile(context: Context, uri: Uri, targetPath: String) {
        // Delete existing files except target
        File(AppConfig.rDir).list()?.forEach { name ->
            if (targetPath != name) {
                File(AppConfig.rDir, name).delete()
            }
        }

        var outputStream: FileOutputStream? = null
        var inputStream: InputStream? = null

        try {
            val contentResolver = context.contentResolver
            inputStream = contentResolver?.openInputStream(uri)

            outputStream = FileOutputStream(File(targetPath).apply { parentFile?.mkdirs() })
            val buffer = ByteArray(1024)

            while (true) {
                // read returns -1 at end of stream, which ends the loop.
                val bytesRead = inputStream?.read(buffer)!!
                if (bytesRead <= 0) break
                outputStream.write(buffer, 0, bytesRead)
            }
            outputStream.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            LogReporter.instance.submitIosLog("R copy crypt IOException :$targetPath")
        } finally {
            outputStream?.close()
            inputStream?.close()
        }
    }

    fun getRequiredSpace(context: Context): Long {
        // A 1,000,000,000-byte backup needs 4,300,000,000 bytes on API 30 and up, or 3,300,000,000
        // below.
        val backupFileSize =
            (AppPrefs.lazyInstance.getBackupFile(context)?.size ?: 0L) * if (Build.VERSION.SDK_INT >= 30) 4 else 3
        return 300000000 + backupFileSize // plus a fixed 300 MB margin
    }

    @WorkerThread
    fun refreshBackupIfChanged(context: Context, folderPath: String?, refreshCallback: RefreshCallback?) {
        val existingBackup = AppPrefs.lazyInstance.getBackupFile(context)
        val storedUpdateTime = existingBackup?.update

        val newBackupFile = BackupFileFinder.findBackupFile(folderPath) ?: return

        val newPath = newBackupFile.path
        if (newPath.isNullOrEmpty()) return

        val newModifiedTime: Long
        if (Build.VERSION.SDK_INT >= 30) {
            val docFile = DocumentFile.fromSingleUri(context, Uri.parse(newPath))
            newModifiedTime = docFile?.lastModified() ?: 0L
        } else {
            newModifiedTime = File(newPath).lastModified()
        }

        // Zero means the modification time could not be read, so nothing is stored.
        if (newModifiedTime == 0L) return

        if (newModifiedTime != storedUpdateTime) {
            // Only backups whose path contains "crypt15" are saved.
            if (!newPath.contains("crypt15")) return

            // The callback runs before the new backup is saved.
            refreshCallback?.onRefresh()
            AppPrefs.lazyInstance.saveBackupFile(context, newBackupFile)
        }
    }
}
