/*
 * Converts an Android chat backup into an iOS-style backup folder and reports the outcome through
 * LiveData. startConvert clears the cache, runs the native ConvertDB.AndroidToIOS conversion,
 * reads the media map it writes, copies each attachment into a folder named after the first two
 * characters of its fileId, and then calls dbInsert. dbInsert builds an empty Manifest.db,
 * registers every media entry and the chat database files through the native DBCreater context,
 * and posts the final result. The mediaList field and the cancelled flag are shared by all of
 * these steps. Progress runs 0–10 for cleanup, 10–50 for conversion, 50–80 for copying and 80–100
 * for database inserts.
 */
package com.dalnonia.transfer.ios.vm

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalnonia.icarefone.common.jni.ConvertDB
import com.dalnonia.icarefone.common.jni.DBCreater
import com.dalnonia.transfer.ios.model.MediaModel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.nio.channels.FileChannel
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.CacheCleaner
import unnamed.FileUtils
import unnamed.FormatUtils2
import unnamed.FreeSpaceChecker
import unnamed.LogReporter
import unnamed.MediaFolder.*
import unnamed.MessengerApp
import unnamed.ProgressListener
import unnamed.WhatsAppStorageHelper

/**
 * Holds one conversion at a time: mediaList and cancelled are plain fields, so a second
 * startConvert while one is running resets the flag and replaces the list used by the first.
 */
class ConvertVM(application: Application) : AndroidViewModel(application) {
    /**
     * Result code for the UI: 0 after dbInsert finishes, -103 when Manifest.db or the native
     * backup context cannot be opened, -104 for too little free space, and any other nonzero value
     * is the return code of ConvertDB.AndroidToIOS.
     */
    val errorCode = MutableLiveData<Int>()
    /**
     * Number of bytes dbInsert wanted; posted only together with errorCode -104.
     */
    val requiredSpace = MutableLiveData<Long>()
    /**
     * Percentage from 0 to 100; every writer uses postValue because all work runs off the main
     * thread.
     */
    val progress = MutableLiveData<Float>()
    /**
     * Separate from viewModelScope; it runs the fire-and-forget attachment copies, and onCleared
     * cancels its children.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Filled from AndroidToIosFileMap.json by startConvert, then read by the copy methods and by
     * dbInsert; the copy coroutines change retryFlag on its entries while insertMediaRecords is
     * reading them.
     */
    private var mediaList = mutableListOf<MediaModel>()
    /**
     * Polled by the copy loops and the insert loop so they stop early; only onCleared sets it to
     * true, and both startConvert and dbInsert reset it to false.
     */
    private var cancelled = false

    /**
     * Stops the work in three ways: the flag makes the Kotlin loops exit, stopConvert asks the
     * native converter to stop, and the scope cancellation reaches the copy coroutines still
     * queued.
     */
    override fun onCleared() {
        super.onCleared()
        cancelled = true
        stopConvert()
        scope.coroutineContext.cancelChildren()
    }

    /**
     * 构建manifest.db
     */
    fun dbInsert(context: Context) {
        // Runs on the IO dispatcher in its own coroutine. When startConvert calls it,
        // startConvert's coroutine ends right away and does not wait for this one.
        viewModelScope.launch(Dispatchers.IO) {
            val logger = LogReporter.instance
            logger.submitIosLog("start insert db")
            progress.postValue(80f)
            // Resetting the flag here means a cancel that came before this launch does not stop
            // the insert loop.
            cancelled = false
            val free = FreeSpaceChecker.getFreeSpace(context)
            // Needs 100 MB for every full or partial block of 40,000 entries, plus 300 MB. For
            // example, 50,000 entries gives (50000/40000 + 1) × 100,000,000 + 300,000,000 =
            // 500,000,000 bytes. An empty list still needs 400,000,000 bytes.
            val need = (mediaList.size / 40000 + 1) * 100_000_000L + 300_000_000L
            if (free < need) {
                requiredSpace.postValue(need)
                errorCode.postValue(-104)
                return@launch
            }

            // Uses the same resolveDir call with the selected app key as startConvert, so the
            // manifest goes into the folder that the converter and the copy loops filled.
            val io = CacheCleaner.instance
            val app = AppPrefs.lazyInstance.getTransferApp(context)
            val backupPath = io.resolveDir(app ?: "")
            //创建空manifest.db
            try {
                // Deletes any Manifest.db left from an earlier run, so the tables below start
                // empty even though they use IF NOT EXISTS.
                File("${backupPath}/Manifest.db").delete()
                val db =
                    SQLiteDatabase.openOrCreateDatabase("$backupPath/Manifest.db", null)
                // The Files table is keyed by fileID and holds a domain, a relativePath, flags and
                // a file blob for each backed-up item; the native DBCreater calls below fill it.
                db.execSQL("CREATE TABLE IF NOT EXISTS Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB);")
                db.execSQL("CREATE TABLE IF NOT EXISTS Properties (\"key\" TEXT PRIMARY KEY, value BLOB);")
                db.execSQL("CREATE INDEX IF NOT EXISTS FilesDomainIdx ON Files(domain);")
                db.execSQL("CREATE INDEX IF NOT EXISTS FilesFlagsIdx ON Files(flags);")
                db.execSQL("CREATE INDEX IF NOT EXISTS FilesRelativePathIdx ON Files(relativePath);")
                db.enableWriteAheadLogging()
                // The schema version is written after WAL is turned on, and the handle is closed
                // before the native code opens the same file.
                db.execSQL("PRAGMA user_version = 2;")
                db.close()
            } catch (e: Exception) {
                e.printStackTrace()
                errorCode.postValue(-103)
                logger.submitIosLog("create db Exception :${e.message}")
                return@launch
            }

            val instance = DBCreater
            // The native open returns a handle as a Long; 0L means failure, which the check below
            // maps to -103.
            val iosDbCtx = instance.AppdataBackupOpen(backupPath)
            logger.submitIosLog("open db backupCtx :${iosDbCtx}")
            if (iosDbCtx == 0L) {
                errorCode.postValue(-103)
                return@launch
            }

            //mediaList插入db
            val dbInsertErrorCount = insertMediaRecords(backupPath, iosDbCtx, mediaList)
            //拷贝数据库文件到fileID文件路径
            val prefApp = AppPrefs.lazyInstance.getTransferApp(getApplication<Application>())
            // The three branches copy the app's chat database from the top of backupPath into its
            // two-character subfolder. Each branch then registers it as ChatStorage.sqlite, and
            // registers a companion -wal entry, in the app's group domain. WhatsApp and GBWhatsApp
            // keys use the same file names and domain; WABusiness uses its own. An app key that
            // matches none of them skips this step.
            if (prefApp == MessengerApp.WhatsApp.key) {
                FileUtils.copyFile(
                    File("${backupPath}/7c7fba66680ef796b916b067077cc246adacf01d"),
                    File("${backupPath}/7c/7c7fba66680ef796b916b067077cc246adacf01d")
                )
                // These edits are wrapped in their own BeginEdit/EndEdit pair, after all media
                // records have been inserted.
                instance.AppdataBackupBeginEdit(iosDbCtx)
                instance.AppdataBackupExecuteEdit(
                    iosDbCtx,
                    "AppDomainGroup-group.net.whatsapp.WhatsApp.shared",
                    "ChatStorage.sqlite",
                    "${backupPath}/7c/7c7fba66680ef796b916b067077cc246adacf01d",
                    0
                )
                instance.AppdataBackupExecuteEdit(
                    iosDbCtx,
                    "AppDomainGroup-group.net.whatsapp.WhatsApp.shared",
                    "ChatStorage.sqlite-wal",
                    "${backupPath}/5c/5c4d7de09390070f38417f9be6946bcc823e1b2f",
                    0
                )
                // After the -wal entry is registered, any existing file at its path is removed and
                // an empty one is created, with its parent folder made first.
                val file = File("${backupPath}/5c/5c4d7de09390070f38417f9be6946bcc823e1b2f")
                if (file.exists()) {
                    file.delete()
                }
                File("${backupPath}/5c").mkdirs()
                file.createNewFile()
                // The second argument 1 is passed to every EndEdit call in this class.
                instance.AppdataBackupEndEdit(iosDbCtx, 1)
            } else if (prefApp == MessengerApp.WABusiness.key) {
                FileUtils.copyFile(
                    File("${backupPath}/724bd3b98b18518b455a87c1f3ac3a0d189c4466"),
                    File("${backupPath}/72/724bd3b98b18518b455a87c1f3ac3a0d189c4466")
                )
                instance.AppdataBackupBeginEdit(iosDbCtx)
                instance.AppdataBackupExecuteEdit(
                    iosDbCtx,
                    "AppDomainGroup-group.net.whatsapp.WhatsAppSMB.shared",
                    "ChatStorage.sqlite",
                    "${backupPath}/72/724bd3b98b18518b455a87c1f3ac3a0d189c4466",
                    0
                )
                instance.AppdataBackupExecuteEdit(
                    iosDbCtx,
                    "AppDomainGroup-group.net.whatsapp.WhatsAppSMB.shared",
                    "ChatStorage.sqlite-wal",
                    "${backupPath}/b0/b00fe230b84cbaded6146bee64389405522e01a2",
                    0
                )
                val file = File("${backupPath}/b0/b00fe230b84cbaded6146bee64389405522e01a2")
                if (file.exists()) {
                    file.delete()
                }
                File("${backupPath}/b0").mkdirs()
                file.createNewFile()
                instance.AppdataBackupEndEdit(iosDbCtx, 1)
            }else if(prefApp == MessengerApp.GBWhatsApp.key){
                FileUtils.copyFile(
                    File("${backupPath}/7c7fba66680ef796b916b067077cc246adacf01d"),
                    File("${backupPath}/7c/7c7fba66680ef796b916b067077cc246adacf01d")
                )
                instance.AppdataBackupBeginEdit(iosDbCtx)
                instance.AppdataBackupExecuteEdit(
                    iosDbCtx,
                    "AppDomainGroup-group.net.whatsapp.WhatsApp.shared",
                    "ChatStorage.sqlite",
                    "${backupPath}/7c/7c7fba66680ef796b916b067077cc246adacf01d",
                    0
                )
                instance.AppdataBackupExecuteEdit(
                    iosDbCtx,
                    "AppDomainGroup-group.net.whatsapp.WhatsApp.shared",
                    "ChatStorage.sqlite-wal",
                    "${backupPath}/5c/5c4d7de09390070f38417f9be6946bcc823e1b2f",
                    0
                )
                val file = File("${backupPath}/5c/5c4d7de09390070f38417f9be6946bcc823e1b2f")
                if (file.exists()) {
                    file.delete()
                }
                File("${backupPath}/5c").mkdirs()
                file.createNewFile()
                instance.AppdataBackupEndEdit(iosDbCtx, 1)
            }
            // Closed on every path that opened the context. The early returns above happen before
            // the open.
            instance.AppdataBackupClose(iosDbCtx)

            logger.submitIosLog("insert db error count :${dbInsertErrorCount}")
            logger.submitIosLog("manifest file size  :${FormatUtils2.formatSizeBinary(File("${backupPath}/Manifest.db").length())}")

            // Posted before progress 100, so an observer that reacts to code 0 may briefly still
            // see the last insert percentage.
            errorCode.postValue(0)
            progress.postValue(100.0f)
        }
    }

    /**
     * Adds one Files record per media entry through the native context and returns how many
     * records failed. It stops early, with a partial count, when cancelled is set.
     */
    private fun insertMediaRecords(
        backupPath: String,
        iosDbCtx: Long,
        mediaList: List<MediaModel>
    ): Int {
        var errorCount = 0
        var i = 0
        // The index moves forward by hand, because a missing file that is still expected keeps it
        // on the same entry for another try.
        while (i < mediaList.size) {
            if (cancelled) {
                break
            }
            val media = mediaList[i]
            var path: String? = null
            // flags 0 marks an entry that has a real file; any other value is registered without a
            // path.
            if (media.flags == 0) {
                // The file is looked up as backupPath/<first two chars of fileName>/<fileName>,
                // the same folder layout the copy methods use for fileId.
                val subPath = media.fileName?.substring(0, 2)
                path = "${backupPath}/${subPath}/${media.fileName}"
                if (!File(path).exists()) {
                    // A copy coroutine sets retryFlag to 0 when there is nothing to copy or the
                    // copy fails, so such entries are skipped instead of waited for.
                    if (media.retryFlag == 0) {
                        i++
                        continue
                    }
                    //因为上面文件copy到的是异步执行，这里先做重试处理
                    Thread.sleep(500)
                    // The index is not advanced, so the same entry is checked every 500 ms until
                    // its file appears, its copy fails or is skipped (clearing retryFlag), or
                    // cancelled is set.
                    continue
                }
            }
            val instance = DBCreater
            // Each record gets its own BeginEdit/ExecuteEdit/EndEdit sequence; a nonzero return
            // from any of the three counts as one error.
            val rv = instance.AppdataBackupBeginEdit(iosDbCtx)
            if (rv == 0) {
                val subRv = if (media.flags == 0) {
                    instance.AppdataBackupExecuteEdit(
                        iosDbCtx,
                        media.domain,
                        media.relativePath,
                        path,
                        0
                    )
                } else {
                    // Entries without a file are passed a null path and mode 2, instead of the
                    // file path and mode 0 used above.
                    instance.AppdataBackupExecuteEdit(
                        iosDbCtx,
                        media.domain,
                        media.relativePath,
                        null,
                        2
                    )
                }
                // Short-circuit: when ExecuteEdit fails, EndEdit is not called for that record.
                if (subRv != 0 || instance.AppdataBackupEndEdit(iosDbCtx, 1) != 0) {
                    errorCount++
                }
            } else {
                errorCount++
            }
            // Inserts cover 80–100: after 50 of 200 entries, progress is 50 × 20 / 200 + 80 = 85.
            // The divisor is the field's size, which is the same list that dbInsert passes in.
            i++
            progress.postValue(i * 20.0f / this.mediaList.size + 80.0f)
        }
        return errorCount
    }


    /**
     * App文件拷贝到backupPath路径
     */
    private fun moveAttachmentAndroidR(
        backupPath: String,
        mediaList: List<MediaModel>,
        context: Context
    ) {
        // Despite its name, errorCount is the loop index over mediaList; successCount is only
        // incremented inside the launched copies and then logged.
        var successCount = 0
        var errorCount = 0
        // On Android R and later, the stored attachmentPath is treated as a document-tree URI
        // string that copyFromUri appends encoded path segments to.
        val backup = AppPrefs.lazyInstance.getBackupFile(context)
        val rootUri = backup?.attachmentPath
        if (rootUri.isNullOrEmpty()) {
            LogReporter.instance.submitIosLog("R copy from media uri null")
        }
        //mediaList数据
        val gbWhatsAppMediaPath =
            WhatsAppStorageHelper.getGbWhatsAppMediaPath(context)
        // Each pass launches a copy without waiting for it, so the loop ends, and the success
        // count is logged, while copies may still be running.
        while (errorCount < mediaList.size) {
            if (cancelled) {
                return
            }
            val entry = mediaList[errorCount]
            // Besides returning the id, computeFileId stores it on the entry. It returns an empty
            // string for entries with nonzero flags, which the check below then skips.
            val fileId = computeFileId(entry)
            //Android目录
            val relativePath = entry.attachmentPath
            // An entry with neither a source path nor a local path can never get a file, so
            // retryFlag 0 stops insertMediaRecords from waiting on it.
            if (relativePath.isNullOrEmpty() && (entry.localPath.isNullOrEmpty())) {
                errorCount++
                entry.retryFlag = 0
                continue
            }
            val attachmentPath = entry.attachmentPath
            val localPath = entry.localPath
            if (fileId.isEmpty()) {
                errorCount++
                continue
            }
            // The target is backupPath/<first two hex chars>/<fileId>. For example, a fileId
            // starting with "ab" goes to backupPath/ab/.
            val subPath = fileId.substring(0, 2)
            val subDir = "${backupPath}/${subPath}"
            //iOS路径
            val iosFile = File(subDir, fileId)
            //文件copy
            scope.launch {
                // Entries with no attachmentPath, or whose media type is turned off by
                // isSupportedMedia, are copied from localPath instead. A failure or a missing
                // localPath clears retryFlag.
                if (attachmentPath.isNullOrEmpty() || !isSupportedMedia(attachmentPath)) {
                    if (localPath.isNullOrEmpty()) {
                        entry.retryFlag = 0
                    } else {
                        if (FileUtils.copyFileFromPath(File(localPath), iosFile)) {
                            successCount++
                            progress.postValue(errorCount * 30.0f / mediaList.size + 50.0f)
                        } else {
                            entry.retryFlag = 0
                        }
                    }
                    return@launch
                }
                // Attachments under this prefix are read from the separate media root that
                // WhatsAppStorageHelper returns; all others use the stored backup URI.
                val isGBWhatsApp = attachmentPath.startsWith("Media/GBWhatsApp")
                val currentRootUri = if (isGBWhatsApp) gbWhatsAppMediaPath else rootUri
                // The progress values are computed from errorCount when each copy finishes, so
                // they map 0–30 onto 50–80. For example, index 100 of 400 gives 57.5.
                if (copyFromUri(attachmentPath, iosFile, currentRootUri, context)) {
                    successCount++
                    progress.postValue(errorCount * 30.0f / mediaList.size + 50.0f)
                    return@launch
                }
                entry.retryFlag = 0
            }
            // Advances to the next entry without waiting for the copy launched above.
            errorCount++
        }
        LogReporter.instance.submitIosLog("R copy success count :${successCount}")
    }


    /**
     * App文件拷贝到backupPath路径
     */
    private fun moveAttachmentSDCard(
        backupPath: String,
        mediaList: List<MediaModel>,
        context: Context
    ) {
        var successCount = 0
        var errorCount = 0
        // Same flow as moveAttachmentAndroidR, but for older Android versions it reads attachments
        // by plain file path instead of a content URI.
        val backup = AppPrefs.lazyInstance.getBackupFile(getApplication<Application>())
        val rootPath = backup?.attachmentPath
        // Without a source root no attachment can be found, so every entry gets retryFlag 0.
        // insertMediaRecords then skips entries whose file is missing instead of waiting.
        if (rootPath.isNullOrEmpty()) {
            mediaList.forEach { it.retryFlag = 0 }
            return
        }
        // The attachment paths are relative to the parent of the stored root. For example, root
        // "/sdcard/X/Media" and relativePath "Media/Images/a.jpg" give
        // "/sdcard/X/Media/Images/a.jpg".
        val sourceRootDir = File(rootPath).parent
        val gbWhatsAppMediaPath =
            WhatsAppStorageHelper.getGbWhatsAppMediaPath(context)
        val gbSourceRootDir = File(gbWhatsAppMediaPath).parent
        while (errorCount < mediaList.size) {
            if (cancelled) {
                return
            }
            val entry = mediaList[errorCount]
            val fileId = computeFileId(entry)
            //Android目录
            val attachmentPath = entry.attachmentPath
            val relativePath = entry.attachmentPath
            if (relativePath.isNullOrEmpty() && (entry.localPath.isNullOrEmpty())) {
                errorCount++
                entry.retryFlag = 0
                continue
            }
            // rootDir becomes an empty string when the entry has no relativePath or the matching
            // parent directory is unknown. The copy then falls back to localPath.
            val rootDir = if (relativePath.isNullOrEmpty()) {
                ""
            }else if(relativePath.startsWith("Media/GBWhatsApp")){
                gbSourceRootDir.let {
                    if(it.isNullOrEmpty()){
                        ""
                    }else{
                        "$gbSourceRootDir/${relativePath}"
                    }
                }
            }else {
                sourceRootDir.let {
                    if (it.isNullOrEmpty()) {
                        ""
                    } else {
                        "$sourceRootDir/${relativePath}"
                    }
                }
            }
            val localPath = entry.localPath
            if (fileId.isEmpty()) {
                errorCount++
                continue
            }
            val subPath = fileId.substring(0, 2)
            val subDir = "${backupPath}/${subPath}"
            //iOS路径
            val iosFile = File(subDir, fileId)
            //文件copy
            scope.launch {
                // An empty rootDir, or a media type that isSupportedMedia turns off, leads to the
                // localPath copy. retryFlag is cleared when that copy is not possible.
                if (rootDir.isEmpty() || !isSupportedMedia(rootDir)) {
                    if (localPath.isNullOrEmpty()) {
                        entry.retryFlag = 0
                    } else {
                        if (FileUtils.copyFileFromPath(File(localPath), iosFile)) {
                            successCount++
                            progress.postValue(errorCount * 30.0f / mediaList.size + 50.0f)
                        } else {
                            entry.retryFlag = 0
                        }
                    }
                    return@launch
                }
                // A successful direct copy returns early; otherwise the entry is marked with
                // retryFlag 0 so the insert step does not wait for it.
                if (FileUtils.copyFile(File(rootDir), iosFile)) {
                    successCount++
                    progress.postValue(errorCount * 30.0f / mediaList.size + 50.0f)
                    return@launch
                }
                entry.retryFlag = 0
            }
            errorCount++
        }
        LogReporter.instance.submitIosLog("copy success count :${successCount}")
    }

    private fun copyFromUri(
        attachmentPath: String,
        iosFile: File,
        rootUri: String?,
        context: Context
    ): Boolean {
        // Rebuilds a document URI from rootUri by appending each path segment after "Media",
        // joined with the encoded slash "%2F". For example, "Media/Images/a.jpg" becomes rootUri +
        // "%2FImages%2Fa.jpg".
        val pathArr = attachmentPath.split("/")
        val index = pathArr.indexOf("Media")
        val sb = StringBuffer()
        sb.append(rootUri)
        sb.append("%2F")
        // Only the segment at index pathArr.size - 1 triggers the lookup and the copy; earlier
        // segments are only appended to the URI being built.
        for (subIndex in index + 1..pathArr.size) {
            val pathItem = pathArr[subIndex]
            if (subIndex == pathArr.size - 1) {
                sb.append(pathItem)
                // fromSingleUri opens the built URI directly, so a wrong rootUri or path makes
                // exists() false and the method returns false.
                val source = DocumentFile.fromSingleUri(context, Uri.parse(sb.toString()))
                if (null == source || !source.exists()) {
                    return false
                }
                iosFile.parentFile?.mkdirs()
                var fis: FileInputStream? = null
                var fos: FileOutputStream? = null
                var inChannel: FileChannel? = null
                var outChannel: FileChannel? = null
                var pfd: android.os.ParcelFileDescriptor? = null
                try {
                    // Reads through a file descriptor from the content resolver, because a content
                    // URI cannot be opened as a plain File.
                    pfd = context.contentResolver?.openFileDescriptor(source.uri, "r")
                    val fd = pfd?.fileDescriptor
                    fis = FileInputStream(fd)
                    fos = FileOutputStream(iosFile)
                    inChannel = fis.channel
                    outChannel = fos.channel
                    // Maps the whole source read-only and writes it to the target in one call. The
                    // finally block closes both streams, both channels and the descriptor, whether
                    // the write succeeds or throws.
                    outChannel.write(inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size()))
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    fos?.close()
                    fis?.close()
                    inChannel?.close()
                    outChannel?.close()
                    pfd?.close()
                }
                return false
            } else {
                sb.append(pathItem)
                sb.append("%2F")
                if (subIndex == pathArr.size) {
                    return false
                }
            }
        }
        return false
    }

    /**
     * Returns the AppPrefs feature flag for the first media category whose folder path appears in
     * attachmentPath; the order of the checks decides ties. Paths that match no category return
     * true.
     */
    private fun isSupportedMedia(attachmentPath: String): Boolean {
        val pref = AppPrefs.lazyInstance
        when {
            attachmentPath.contains(WHATSAPP_STICKER.path)
                    || attachmentPath.contains(WABUSINESS_STICKER.path)
                    || attachmentPath.contains(GBWHATSAPP_STICKER.path) -> {
                return pref.featureFlagE
            }
            attachmentPath.contains(WHATSAPP_IMAGES.path)
                    || attachmentPath.contains(WABUSINESS_IMAGES.path)
                    || attachmentPath.contains(GBWHATSAPP_IMAGES.path) -> {
                return pref.featureFlagD
            }
            attachmentPath.contains(WHATSAPP_NOTES.path)
                    || attachmentPath.contains(WABUSINESS_NOTES.path)
                    || attachmentPath.contains(GBWHATSAPP_NOTES.path) -> {
                return pref.featureFlagG
            }
            attachmentPath.contains(WHATSAPP_AUDIO.path)
                    || attachmentPath.contains(WABUSINESS_AUDIO.path)
                    || attachmentPath.contains(GBWHATSAPP_AUDIO.path) -> {
                return pref.featureFlagB
            }
            attachmentPath.contains(WHATSAPP_VIDEO.path)
                    || attachmentPath.contains(WABUSINESS_VIDEO.path)
                    || attachmentPath.contains(GBWHATSAPP_VIDEO.path) -> {
                return pref.featureFlagF
            }
            attachmentPath.contains(WHATSAPP_GIF.path)
                    || attachmentPath.contains(WABUSINESS_GIF.path)
                    || attachmentPath.contains(GBWHATSAPP_GIF.path) -> {
                return pref.featureFlagA
            }
            attachmentPath.contains(WHATSAPP_DOCUMENT.path)
                    || attachmentPath.contains(WABUSINESS_DOCUMENT.path)
                    || attachmentPath.contains(GBWHATSAPP_DOCUMENT.path) -> {
                return pref.featureFlagC
            }
            else -> return true
        }
    }

    /**
     * fileId is the lowercase hex SHA-1 of "domain-relativePath", 40 characters long. Each byte is
     * formatted as two hex digits, so a byte of -1 becomes "ff".
     */
    private fun computeFileId(entry: MediaModel): String {
        var fileId = ""
        try {
            // Returning the empty default here is how the copy loops recognise entries with
            // nonzero flags and skip them.
            if (entry.flags != 0) return fileId
            val raw = "${entry.domain}-${entry.relativePath}"
            val md = MessageDigest.getInstance("SHA-1")
            md.update(raw.toByteArray())
            val digest = md.digest()
            val sb = StringBuilder(digest.size * 2)
            for (b in digest) {
                sb.append(String.format("%02x", b))
            }
            // Written back to the entry as a side effect, so later users of the model see the same
            // id.
            entry.fileId = sb.toString()
            fileId = sb.toString()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return fileId
    }

    /**
     * Entry point: launches the conversion on the IO dispatcher and returns at once; results
     * arrive through errorCode and progress.
     */
    fun startConvert(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            cancelled = false
            progress.postValue(0.0f)
            val logger = LogReporter.instance
            logger.submitIosLog("start convert")
            //清除数据
            val io = CacheCleaner.instance
            // While clearCache runs, the cleaner reports its own progress values through this
            // listener. The fixed 10% is posted only after it finishes.
            io.setProgressListener(object : ProgressListener {
                override fun onProgress(value: Float) {
                    progress.postValue(value)
                }
            })
            io.clearCache(null)
            val prefApp = AppPrefs.lazyInstance.getTransferApp(context)
            val backupTempFileDir = io.resolveDir(prefApp ?: "")
            val appName = AppPrefs.lazyInstance.getTransferApp(context)

            // Starts with the WhatsApp paths and field 0, so an app key matching no branch of the
            // when below converts with those defaults.
            var (iosDbPath, resPath, convertField) =
                Triple(AppConfig.waIosDbDir + "msgstore.db", AppConfig.waIosTempDir, 0)
            //转换个人数据库
            when (appName) {
                // convertField is 1 only for the WABusiness key; the WhatsApp and GBWhatsApp keys
                // both pass 0 to the native converter.
                MessengerApp.WhatsApp.key -> {
                    iosDbPath = AppConfig.waIosDbDir + "msgstore.db"
                    resPath = AppConfig.waIosTempDir
                    convertField = 0
                }
                MessengerApp.WABusiness.key -> {
                    iosDbPath = AppConfig.waBusinessIosDbDir + "msgstore.db"
                    resPath = AppConfig.waBusinessIosTempDir
                    convertField = 1
                }
                MessengerApp.GBWhatsApp.key -> {
                    iosDbPath = AppConfig.gbIosDbDir + "msgstore.db"
                    resPath = AppConfig.gbIosTempDir
                    convertField = 0
                }
            }
            logger.submitIosLog("convert db size ： ${FormatUtils2.formatSizeBinary(File(iosDbPath).length())}")
            progress.postValue(10.0f)
            copyConfigFromAssets(context)
            // Runs synchronously on this coroutine and reports progress through the callback,
            // which maps position/total onto 10–50. For example, halfway gives 0.5 × 40 + 10 = 30.
            val convertResult = ConvertDB.AndroidToIOS(
                convertField, iosDbPath, backupTempFileDir,
                resPath, object : ConvertDB.OnProgressListener {
                    override fun OnProgressChange(position: Double, total: Double) {
                        // 更新进度百分比
                        progress.postValue((position / total * 40.0).toFloat() + 10.0f)
                    }
                })
            // 完成进度 50%
            progress.postValue(50.0f)
            logger.submitIosLog("convert ios call :$convertResult")
            // The native return code is passed on unchanged as errorCode, so it shares that
            // channel with the class's own -103 and -104 codes.
            if (convertResult != 0) {
                //转换异常错误码
                errorCode.postValue(convertResult)
                return@launch
            }

            //读取媒体文件路径json
            val file = File(backupTempFileDir, "AndroidToIosFileMap.json")
            val bufferedReader = FileReader(file)
            mediaList.clear()
            val listType = object : TypeToken<ArrayList<MediaModel>>() {}.type
            val gson = Gson()
            // Replaces the shared list object, so dbInsert and insertMediaRecords read what was
            // parsed here.
            mediaList = bufferedReader.use { gson.fromJson(it, listType) }
            if (mediaList.isNotEmpty()) {
                logger.submitIosLog("start copy media json  :${mediaList.size}")
                logger.submitIosLog("json file size  :${FormatUtils2.formatSizeBinary(file.length())}")
                // Android R and later read attachments through content URIs; earlier versions read
                // them by file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    moveAttachmentAndroidR(backupTempFileDir, mediaList, context)
                } else {
                    moveAttachmentSDCard(backupTempFileDir, mediaList, context)
                }
            }
            // Checked only after the copy loops return; their launched copies may still be running
            // when dbInsert starts.
            if (cancelled) {
                return@launch
            }
            // dbInsert runs its own free-space check, then waits inside insertMediaRecords for any
            // copied files that are still missing.
            dbInsert(context)
        }
    }

    /**
     * Replaces tslogsdk_config.ini in AppConfig.logDir with the bundled asset, then passes that
     * directory to ConvertDB.InitRestoreData. startConvert calls it right before AndroidToIOS.
     */
    private fun copyConfigFromAssets(context: Context) {
        val istr = context.assets.open("tslogsdk_config.ini")
        val dir = File(AppConfig.logDir)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val target = File(dir, "tslogsdk_config.ini")
        if (target.exists()) {
            target.delete()
        }
        FileUtils.copyStreamTo(istr, target)
        ConvertDB.InitRestoreData(dir.absolutePath, dir.absolutePath)
    }

    /**
     * Returns at once; the native stop call runs on the Default dispatcher, apart from the IO work
     * it interrupts.
     */
    fun stopConvert() {
        CoroutineScope(Dispatchers.Default).launch {
            ConvertDB.StopConvert()
        }
    }
}
