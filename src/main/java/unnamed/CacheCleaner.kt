package unnamed

import com.dalnonia.transfer.ios.connect.UsbConnectManager
import java.io.File

/**
 * The working folders of the iPhone flows and the steps that clear them.
 *
 * Each messenger app (the stored MessengerApp value) has one working folder, the iPhone backup
 * that is built for it and restored to the iPhone: it is <usb folder of the app>/out until
 * renameUuid names it after the connected iPhone's UDID (<usb folder>/<udid>), the layout the
 * native restore reads. resolveDir, getBackupDir, getUuidDir, getDirFor and clean(app) all answer
 * with that one folder; the first two and clean(app) create it when it is missing, the other two
 * answer null then.
 *
 * Clearing empties folders (the folders themselves stay) and reports its progress from 0 to 10
 * to the listener it is given, else to the one set with setProgressListener; the folder set with
 * setCachePath is never cleared.
 */
object CacheCleaner {
    val instance: CacheCleaner get() = this
    val INSTANCE: CacheCleaner get() = this

    /** Told when a clearing step has finished. */
    fun interface Callback {
        fun onCleaned()
    }

    @Volatile
    private var progressListener: ProgressListener? = null

    @Volatile
    private var callback: Callback? = null

    @Volatile
    private var cachePath: String? = null

    /** The log files the app itself reads or writes; clearIosLogs keeps them. */
    private val keptLogs = setOf(
        "log.txt", "crash.txt", "up.txt", "RestoreAppData.log", "tslogsdk_config.ini",
        File(AppConfig.logFile).name
    )

    fun reset() {
        progressListener = null
        callback = null
        cachePath = null
    }

    fun setProgressListener(listener: ProgressListener?) {
        progressListener = listener
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /** The folder holding the current transfer's data; clearing leaves it alone. */
    fun setCachePath(path: String) {
        cachePath = if (path.isEmpty()) null else File(path).absolutePath
    }

    /** Clears the conversion's temporary folders and the iOS cache folder. */
    fun clean() {
        clearFolders(tempDirs() + AppConfig.cacheDir, null)
    }

    /** Clears the app's temporary folder and answers with its working folder, which is kept. */
    fun clean(app: String): String {
        clearFolders(listOf(tempDirFor(app)), null)
        return resolveDir(app)
    }

    fun clearIosTemp(listener: ProgressListener? = null) {
        clearFolders(tempDirs(), listener)
    }

    /** Deletes the native libraries' logs; the app's own log files stay. */
    fun clearIosLogs(listener: ProgressListener? = null) {
        val logs = File(AppConfig.logDir).listFiles()?.filter { it.name !in keptLogs } ?: emptyList()
        deleteAll(logs, listener)
    }

    /** Clears the iPhone backups built for restoring and the iOS cache folder. */
    fun clearIosCache(listener: ProgressListener? = null) {
        clearFolders(usbDirs() + AppConfig.cacheDir, listener)
    }

    /** Clears everything a new conversion starts without: temporary folders, backups, cache. */
    fun clearCache(listener: ProgressListener? = null) {
        clearFolders(tempDirs() + usbDirs() + AppConfig.cacheDir, listener)
    }

    fun clearAll() {
        clearIosTemp()
        clearIosLogs()
        clearIosCache()
    }

    /** First step before the iPhone's data is fetched: temporary and password-removal folders. */
    fun runFirstStep(listener: ProgressListener?) {
        clearFolders(tempDirs() + AppConfig.cacheDir + AppConfig.iosRemoveDir + AppConfig.mergeRemoveDir, listener)
    }

    /** Second step before the iPhone's data is fetched: the iPhone backups fetched before. */
    fun runSecondStep(listener: ProgressListener?) {
        clearFolders(listOf(AppConfig.iosBackupDir, AppConfig.mergeBackupDir), listener)
    }

    fun addListener(listener: ProgressListener) = runFirstStep(listener)

    fun addOffsetListener(listener: ProgressListener) = runSecondStep(listener)

    /** A new connection starts: the listeners and kept folder are dropped, leftovers cleared. */
    fun reconnect() {
        reset()
        clean()
    }

    fun resolveDir(app: String): String {
        val dir = workDir(app)
        dir.mkdirs()
        return dir.absolutePath
    }

    fun getBackupDir(app: String): String = resolveDir(app)

    fun getUuidDir(app: String): String? = workDir(app).takeIf { it.isDirectory }?.absolutePath

    fun getDirFor(app: String): String? = getUuidDir(app)

    /**
     * Names the app's working folder after the connected iPhone's UDID. False when no iPhone is
     * known or there is no working folder.
     */
    @Synchronized
    fun renameUuid(app: String): Boolean {
        val udid = UsbConnectManager.getInstance().getUdid()
        if (udid.isNullOrEmpty()) {
            return false
        }
        val current = workDir(app)
        val target = File(usbDirFor(app), udid)
        if (current.absolutePath == target.absolutePath) {
            return target.isDirectory
        }
        if (!current.isDirectory) {
            return false
        }
        if (target.exists()) {
            target.deleteRecursively()
        }
        val renamed = current.renameTo(target)
        LogReporter.submitIosLog("rename uuid dir $udid :$renamed")
        return renamed
    }

    /** out while the backup is built; after renameUuid the one folder named by a UDID. */
    private fun workDir(app: String): File {
        val out = File(outDirFor(app))
        if (out.isDirectory) {
            return out
        }
        val named = File(usbDirFor(app)).listFiles()?.filter { it.isDirectory }?.maxByOrNull { it.lastModified() }
        return named ?: out
    }

    private fun usbDirFor(app: String): String = when (app) {
        MessengerApp.WABusiness.value -> AppConfig.waBusinessIosUsbDir
        MessengerApp.GBWhatsApp.value -> AppConfig.gbIosUsbDir
        else -> AppConfig.waIosUsbDir
    }

    private fun outDirFor(app: String): String = when (app) {
        MessengerApp.WABusiness.value -> AppConfig.waBusinessIosUsbOutDir
        MessengerApp.GBWhatsApp.value -> AppConfig.gbIosUsbOutDir
        else -> AppConfig.waIosUsbOutDir
    }

    private fun tempDirFor(app: String): String = when (app) {
        MessengerApp.WABusiness.value -> AppConfig.waBusinessIosTempDir
        MessengerApp.GBWhatsApp.value -> AppConfig.gbIosTempDir
        else -> AppConfig.waIosTempDir
    }

    private fun tempDirs() = listOf(AppConfig.waIosTempDir, AppConfig.waBusinessIosTempDir, AppConfig.gbIosTempDir)

    private fun usbDirs() = listOf(AppConfig.waIosUsbDir, AppConfig.waBusinessIosUsbDir, AppConfig.gbIosUsbDir)

    private fun clearFolders(folders: List<String>, listener: ProgressListener?) {
        deleteAll(folders.flatMap { File(it).listFiles()?.toList() ?: emptyList() }, listener)
    }

    @Synchronized
    private fun deleteAll(entries: List<File>, listener: ProgressListener?) {
        val sink = listener ?: progressListener
        val kept = cachePath
        sink?.onProgress(0f)
        entries.forEachIndexed { index, entry ->
            val path = entry.absolutePath
            val holdsKept = kept != null && (kept == path || kept.startsWith(path + File.separator))
            if (!holdsKept) {
                entry.deleteRecursively()
            }
            sink?.onProgress((index + 1) * 10f / entries.size)
        }
        sink?.onProgress(10f)
        callback?.onCleaned()
    }
}
