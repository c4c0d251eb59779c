package unnamed

import android.content.Context
import android.os.Build
import android.os.StatFs
import android.os.storage.StorageManager
import java.io.File

object FreeSpaceChecker {

    fun getFreeSpace(context: Context): Long {
        val freeBytes: Long
        if (Build.VERSION.SDK_INT >= 26) {
            val storageManager = context.getSystemService(StorageManager::class.java)
            val storageUuid = storageManager?.getUuidForPath(File(AppConfig.appFilesDir.toString()))!!
            // The allocatable figure can include cache the system is able to clear.
            freeBytes = storageManager.getAllocatableBytes(storageUuid)
            try {
                // This asks the system to free that much space now. A failure is ignored, so the
                // value already read is returned.
                storageManager.allocateBytes(storageUuid, freeBytes)
            } catch (_: Exception) {
            }
        } else freeBytes = StatFs(AppConfig.externalStorageRoot).run {
            blockSizeLong * availableBlocksLong
        }
        LogReporter.instance.submitIosLog("free size  :${FormatUtils2.formatSizeBinary(freeBytes)}")
        return freeBytes
    }
}
