package unnamed

import com.dalnonia.transfer.ios.connect.UsbConnectManager
import java.io.File

/**
 * The working folders of the iPhone flows and the steps that empty them.
 *
 * Each messenger has one folder for the backup that is converted for the iPhone, inside its USB
 * folder (AppConfig.*IosUsbDir): it is named "out" while it is being built and is renamed to the
 * iPhone's UDID once an iPhone is connected (renameUuid), because the restore looks the backup up
 * by that name. resolveDir, getBackupDir, clean(app), getDirFor and getUuidDir all name that one
 * folder.
 */
object CacheCleaner {
    val instance: CacheCleaner get() = this

    @get:JvmName("self")
    val INSTANCE: CacheCleaner get() = this

    private var progressListener: ProgressListener? = null
    private var callback: Runnable? = null

    /** The folder of the decrypted chat database of the transfer in progress. */
    var cachePath: String? = null
        private set

    fun reset() {
        progressListener = null
        callback = null
    }

    /** Receives the progress (0 to 10) of clean(). */
    fun setProgressListener(listener: ProgressListener?) {
        progressListener = listener
    }

    /** Runs when clean() has finished. */
    fun setCallback(callback: Runnable?) {
        this.callback = callback
    }

    fun setCachePath(path: String) {
        cachePath = path
    }

    /**
     * Empties the native libraries' temporary folders, reporting to the progress listener.
     */
    fun clean() {
        clearIosTemp(progressListener)
        callback?.run()
    }

    /**
     * The messenger's backup folder, created when missing; nothing in it is deleted.
     */
    fun clean(app: String?): String = resolveDir(app)

    fun getBackupDir(app: String?): String = resolveDir(app)

    /**
     * The messenger's backup folder: the one named after an iPhone if there is one, else "out".
     * The folder is created when missing.
     */
    @Synchronized
    fun resolveDir(app: String?): String {
        val dir = currentDir(app) ?: File(outDir(app))
        dir.mkdirs()
        return dir.absolutePath
    }

    /**
     * The messenger's backup folder once it has been renamed to the connected iPhone's UDID, or
     * null when there is none.
     */
    @Synchronized
    fun getUuidDir(app: String?): String? {
        return currentDir(app)?.takeIf { it.name != File(outDir(app)).name }?.absolutePath
    }

    fun getDirFor(app: String?): String? = getUuidDir(app)

    /**
     * Renames the messenger's backup folder to the UDID of the connected iPhone. False when no
     * iPhone UDID is known or the rename fails.
     */
    @Synchronized
    fun renameUuid(app: String?): Boolean {
        val udid = UsbConnectManager.instance.getUdid()
        if (udid.isNullOrEmpty()) {
            return false
        }
        val current = File(resolveDir(app))
        val target = File(usbDir(app), udid)
        if (current.absolutePath == target.absolutePath) {
            return true
        }
        if (target.exists()) {
            target.deleteRecursively()
        }
        return current.renameTo(target)
    }

    /**
     * Empties the backups built for the iPhone of every messenger.
     */
    fun clearCache(listener: ProgressListener? = null) {
        emptyFolders(
            listOf(AppConfig.waIosUsbDir, AppConfig.waBusinessIosUsbDir, AppConfig.gbIosUsbDir),
            listener
        )
    }

    fun clearIosCache(listener: ProgressListener? = null) = clearCache(listener)

    /** Empties the temporary folders of the conversion. */
    fun clearIosTemp(listener: ProgressListener?) {
        emptyFolders(
            listOf(AppConfig.waIosTempDir, AppConfig.waBusinessIosTempDir, AppConfig.gbIosTempDir),
            listener
        )
    }

    /**
     * Deletes the native restore log and the copy of the logs collected for an earlier upload.
     */
    fun clearIosLogs(listener: ProgressListener?) {
        File(AppConfig.logDir, "RestoreAppData.log").delete()
        File(AppConfig.logDir, "up.txt").delete()
        listener?.onProgress(10f)
    }

    fun clearAll() {
        clearIosTemp(null)
        clearIosLogs(null)
        clearCache(null)
    }

    /**
     * First step before an iPhone is backed up, or its backup read: the temporary folders are
     * emptied.
     */
    fun runFirstStep(listener: ProgressListener?) {
        clearIosTemp(listener)
    }

    /**
     * Second step before an iPhone is backed up: the folders its backups go to are emptied.
     */
    fun runSecondStep(listener: ProgressListener?) {
        emptyFolders(listOf(AppConfig.iosBackupDir, AppConfig.mergeBackupDir), listener)
        File(AppConfig.iosBackupDir).mkdirs()
        File(AppConfig.mergeBackupDir).mkdirs()
    }

    /**
     * A new USB session of the iPhone-to-Android flow: the temporary folders and the folder of
     * an earlier backup-password removal are emptied.
     */
    fun reconnect() {
        clean()
        emptyFolders(listOf(AppConfig.iosRemoveDir), null)
    }

    private fun usbDir(app: String?): String = when (app) {
        MessengerApp.WABusiness.value -> AppConfig.waBusinessIosUsbDir
        MessengerApp.GBWhatsApp.value -> AppConfig.gbIosUsbDir
        else -> AppConfig.waIosUsbDir
    }

    private fun outDir(app: String?): String = when (app) {
        MessengerApp.WABusiness.value -> AppConfig.waBusinessIosUsbOutDir
        MessengerApp.GBWhatsApp.value -> AppConfig.gbIosUsbOutDir
        else -> AppConfig.waIosUsbOutDir
    }

    /** The folder renamed to an iPhone's UDID if there is one, else "out" if it exists. */
    private fun currentDir(app: String?): File? {
        val out = File(outDir(app))
        val folders = File(usbDir(app)).listFiles { f -> f.isDirectory }?.toList() ?: emptyList()
        return folders.firstOrNull { it.name != out.name } ?: folders.firstOrNull { it.name == out.name }
    }

    /** Deletes everything inside the folders; progress runs 0 to 10, one step per entry. */
    private fun emptyFolders(folders: List<String>, listener: ProgressListener?) {
        val entries = folders.flatMap { File(it).listFiles()?.toList() ?: emptyList() }
        entries.forEachIndexed { index, entry ->
            entry.deleteRecursively()
            listener?.onProgress((index + 1) * 10f / entries.size)
        }
        listener?.onProgress(10f)
    }
}
