/*
 * Converts a WhatsApp or WhatsApp Business message store into an iOS-style backup folder and then
 * builds its Manifest.db, reporting through the progress and errorCode LiveData. startConvert runs
 * the native ConvertDB.AndroidToIOS conversion, loads the resulting AndroidToIosFileMap.json into
 * mediaModels, starts background copy jobs that place attachments under two-character subfolders
 * named by each entry's SHA-1 fileId, and then calls dbInsert. dbInsert recreates the manifest
 * schema and registers each entry through DBCreater's begin, execute and end edit calls, while
 * still-running copy jobs signal through retryType whether the insert loop should wait for a file.
 * Progress climbs from 0 to 10 to 50 during conversion, from 50 to 80 while copying and from 80 to
 * 100 while inserting; the cancelled and cleared flags stop the loops between entries.
 */
package com.dalnonia.transfer.merge.vm

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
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
import unnamed.BackupAppType
import unnamed.ByteCounter
import unnamed.CacheCleaner
import unnamed.FileUtils
import unnamed.FormatUtils2
import unnamed.FreeSpaceChecker
import unnamed.LogReporter
import unnamed.MediaFolder

class MergeConvertVM(application: Application) : AndroidViewModel(application) {
    /**
     * Set to 0 after a successful insert; -104 when free space is short, -103 when the manifest
     * cannot be created or opened, or the converter's own nonzero code.
     */
    val errorCode: MutableLiveData<Int> = MutableLiveData()
    /**
     * Holds the computed byte need, posted only together with errorCode -104.
     */
    val requiredSpace: MutableLiveData<Long> = MutableLiveData()
    /**
     * Runs the attachment copy jobs, and onCleared cancels its children; startConvert and dbInsert
     * launch in separate scopes and stop only at flag checks.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Replaced by the parsed JSON list in startConvert and read by dbInsert; copy jobs clear the
     * retryType of its entries while the insert loop reads it.
     */
    private var mediaModels: MutableList<MediaModel> = mutableListOf()
    /**
     * Reset to false when startConvert or dbInsert begins; checked between entries by the copy
     * launchers and the insert loop, and before startConvert calls dbInsert.
     */
    var cancelled = false
    /**
     * Set only by onCleared and never reset, so the insert loop stays stopped even after a new
     * start clears cancelled; volatile because worker threads read it.
     */
    @Volatile
    private var cleared = false
    /**
     * Percent from 0 to 100, posted from worker threads.
     */
    val progress: MutableLiveData<Float> = MutableLiveData()

    /**
     * Posts 80, checks free space, recreates Manifest.db with the Files and Properties schema,
     * then opens it through DBCreater and registers every media entry plus the chat database,
     * ending with errorCode 0 and progress 100. Returns at once; the work runs on the Default
     * dispatcher.
     */
    fun dbInsert(context: Context) {
        CoroutineScope(Dispatchers.Default).launch {
            LogReporter.submitMergeLog("start insert db")
            progress.postValue(80f)
            // Cleared here as well, so a cancel from an earlier run does not end this insert at
            // the first entry.
            cancelled = false
            val freeSpace = FreeSpaceChecker.getFreeSpace(context)
            // 300 MB base plus 100 MB for every 40000 media entries
            val requiredSpace = 300_000_000L
            // Integer division sets the step: 85,000 entries give 85000 / 40000 = 2, plus 1 makes
            // 3, so 300 MB + 300 MB = 600 MB; an empty list still needs 400 MB.
            val requiredSpace2 =
                requiredSpace + ((mediaModels.size / 40_000) + 1) * 100_000_000L
            if (freeSpace < requiredSpace2) {
                this@MergeConvertVM.requiredSpace.postValue(requiredSpace2)
                errorCode.postValue(-104)
                return@launch
            }
            // A missing merge app becomes an empty name for the backup directory lookup.
            val mergeApp =
                AppPrefs.getLazyInstance().getMergeApp(context) ?: ""
            val dataPath = CacheCleaner.getBackupDir(mergeApp)
            try {
                // Deleting first means CREATE IF NOT EXISTS always builds a fresh, empty schema
                // instead of reusing rows from an earlier run.
                File("$dataPath/Manifest.db").delete()
                val db =
                    SQLiteDatabase.openOrCreateDatabase("$dataPath/Manifest.db", null)
                db.execSQL("CREATE TABLE IF NOT EXISTS Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB);")
                db.execSQL("CREATE TABLE IF NOT EXISTS Properties (\"key\" TEXT PRIMARY KEY, value BLOB);")
                db.execSQL("CREATE INDEX IF NOT EXISTS FilesDomainIdx ON Files(domain);")
                db.execSQL("CREATE INDEX IF NOT EXISTS FilesFlagsIdx ON Files(flags);")
                db.execSQL("CREATE INDEX IF NOT EXISTS FilesRelativePathIdx ON Files(relativePath);")
                db.enableWriteAheadLogging()
                db.execSQL("PRAGMA user_version = 2;")
                // Closed before AppdataBackupOpen, so only the native handle has the file open
                // while entries are written.
                db.close()
            } catch (e: Exception) {
                e.printStackTrace()
                errorCode.postValue(-103)
                LogReporter.submitMergeLog("create db Exception :" + e.message)
                return@launch
            }

            // A nonzero handle is passed to every later edit call and released by
            // AppdataBackupClose; 0 means the open failed.
            val dataContext: Long = DBCreater.AppdataBackupOpen(dataPath)
            LogReporter.submitMergeLog("open db backupCtx :$dataContext")
            if (dataContext == 0L) {
                errorCode.postValue(-103)
                return@launch
            }
            // Failed entries are only counted and logged, and the run still ends with errorCode 0;
            // a cancel stops this loop early, and the chat database step below still runs.
            val errorMediaNum = applyMediaEdits(dataPath, dataContext, mediaModels)
            // Reads the merge app again, here through the application context, to pick which chat
            // database to register.
            val app = AppPrefs.getLazyInstance().getMergeApp(getApplication())
            if (app == BackupAppType.WhatsApp.appName) {
                // Copies the fixed-named file from the backup root into its two-character
                // subfolder, the layout applyMediaEdits uses for media. It then registers that
                // copy as ChatStorage.sqlite in the WhatsApp shared group domain with mode 0, the
                // mode used for entries that have a source file.
                FileUtils.copyFile(
                    File("$dataPath/7c7fba66680ef796b916b067077cc246adacf01d"),
                    File("$dataPath/7c/7c7fba66680ef796b916b067077cc246adacf01d")
                )

                // These three calls form one begin, execute, end edit, the same sequence
                // applyMediaEdits uses for each entry.
                DBCreater.AppdataBackupBeginEdit(dataContext)
                val relativePath = "ChatStorage.sqlite"
                DBCreater.AppdataBackupExecuteEdit(
                    dataContext,
                    "AppDomainGroup-group.net.whatsapp.WhatsApp.shared",
                    relativePath,
                    "$dataPath/7c/7c7fba66680ef796b916b067077cc246adacf01d",
                    0
                )
                DBCreater.AppdataBackupEndEdit(dataContext, 1)


            } else if (app == BackupAppType.WABusiness.appName) {
                // Same steps for WhatsApp Business, with its own fixed file name and the business
                // shared group domain.
                FileUtils.copyFile(
                    File("$dataPath/724bd3b98b18518b455a87c1f3ac3a0d189c4466"),
                    File("$dataPath/72/724bd3b98b18518b455a87c1f3ac3a0d189c4466")
                )

                DBCreater.AppdataBackupBeginEdit(dataContext)
                val relativePath = "ChatStorage.sqlite"
                DBCreater.AppdataBackupExecuteEdit(
                    dataContext,
                    "AppDomainGroup-group.net.whatsapp.WhatsAppSMB.shared",
                    relativePath,
                    "$dataPath/72/724bd3b98b18518b455a87c1f3ac3a0d189c4466",
                    0
                )
                DBCreater.AppdataBackupEndEdit(dataContext, 1)
            }

            DBCreater.AppdataBackupClose(dataContext)
            LogReporter.submitMergeLog("insert db error count :$errorMediaNum")
            LogReporter.submitMergeLog(
                "manifest file size  :" + FormatUtils2.formatSizeBinary(
                    File("$dataPath/Manifest.db").length()
                )
            )
            // Posted even when errorMediaNum is above zero.
            errorCode.postValue(0)
            progress.postValue(100f)

        }
    }

    /**
     * Installs the log SDK config from assets into AppConfig.logDir, replacing any earlier copy,
     * and then initializes ConvertDB with that directory for both arguments; startConvert calls it
     * right before AndroidToIOS.
     */
    private fun copyConfigFile(context: Context) {
        val inputStream = context.assets.open("tslogsdk_config.ini")
        val logDir = File(AppConfig.logDir)
        if (!logDir.exists()) {
            logDir.mkdirs()
        }
        val logFile = File(logDir, "tslogsdk_config.ini")
        if (logFile.exists()) logFile.delete()

        FileUtils.copyStreamToFile(inputStream, logFile)
        ConvertDB.InitRestoreData(logDir.absolutePath, logDir.absolutePath)
    }

    /**
     * Registers each entry with the open backup handle and returns how many failed. Type 0 entries
     * need their copied file at dataPath/<first two id chars>/<fileId> and are written with mode
     * 0; other types are written with no file and mode 2. A failed begin or execute skips
     * AppdataBackupEndEdit through the || short circuit and counts one error; a failed end also
     * counts one.
     */
    private fun applyMediaEdits(
        dataPath: String,
        dataContext: Long,
        fileModels: List<MediaModel>
    ): Int {
        var errorMediaNum = 0

        var i = 0

        while (i < fileModels.size) {
            // Checked on every pass, including the wait passes below, so a cancel or onCleared
            // also ends a wait for a missing file.
            if (cancelled || cleared) return errorMediaNum

            val fileModel = fileModels[i]

            val dstFileName = if (fileModel.type == 0) {
                val path = "$dataPath/${fileModel.fileId?.substring(0, 2)}/${fileModel.fileId}"
                if (File(path).exists()) {
                    path
                } else if (fileModel.retryType == 0) {
                    i++
                    //the file does not exist but it does not need to be tried again and skipped
                    continue
                } else {
                    // Retries the same index without advancing i, because a copy job may still be
                    // writing this file. The wait ends when the file appears, its job clears
                    // retryType, or the run is cancelled.
                    Thread.sleep(500)//Wait for the file to be ready
                    continue
                }
            } else {
                null
            }

            // A nonzero begin result is turned into 1, so it is counted like a failed execute.
            val result = if (DBCreater.AppdataBackupBeginEdit(dataContext) == 0) {
                if (fileModel.type == 0) {
                    DBCreater.AppdataBackupExecuteEdit(
                        dataContext,
                        fileModel.domain,
                        fileModel.relativePath,
                        dstFileName,
                        0
                    )
                } else {
                    DBCreater.AppdataBackupExecuteEdit(
                        dataContext,
                        fileModel.domain,
                        fileModel.relativePath,
                        null,
                        2
                    )
                }
            } else 1

            if (result != 0 || DBCreater.AppdataBackupEndEdit(dataContext, 1) != 0) {
                errorMediaNum += 1
            }

            // i is already advanced, so the last entry posts exactly 100; with 200 entries, the
            // 50th posts 80 + 50 × 20 / 200 = 85.
            i++
            progress.postValue(80 + i * 20f / mediaModels.size)
        }
        return errorMediaNum
    }

    /**
     * Copies each attachment into the backup folder through the storage access tree, trying the
     * app-data fallback next. Copies run concurrently and are not awaited before this returns; a
     * copy that fails clears the entry's retryType, so the insert loop does not wait for it.
     */
    private fun moveAttachmentAndroidR(
        dataPath: String,
        mediaModels: MutableList<MediaModel>,
        context: Context
    ) {
        // ByteCounter.seq serves as a plain counter here; the success count is updated under its
        // lock because several copy jobs finish concurrently.
        val copySuccessNum = ByteCounter()
        // The launcher loop advances fileIndex.seq, and jobs read it when they post progress.
        // Progress therefore reflects how far launching has got, not how many copies finished:
        // with 1,000 entries and seq 500, a job posts 50 + 500 × 30 / 1000 = 65.
        val fileIndex = ByteCounter()
        val backupFile =
            AppPrefs.getLazyInstance().getBackupFile(context)
        val mediaTreePath = backupFile?.attachmentPath
        // A missing tree path is only logged, and the loop still launches every job.
        if (mediaTreePath.isNullOrEmpty()) {
            LogReporter.submitMergeLog("R copy from media uri null")
        }

        while (fileIndex.seq < mediaModels.size) {
            // Only checked between launches; jobs already started keep running until onCleared
            // cancels the scope.
            if (cancelled) return

            val fileModel = mediaModels[fileIndex.seq]
            // Also stores the id on the model, where applyMediaEdits reads it to find the copied
            // file.
            val fileId = computeFileId(fileModel)

            val sdCardPath = fileModel.mediaPath
            // With neither source, retryType 0 tells applyMediaEdits not to wait for this entry.
            if (sdCardPath.isNullOrEmpty() && fileModel.fallbackPath.isNullOrEmpty()) {
                fileIndex.seq++
                fileModel.retryType = 0
                continue
            }

            val sdCardPathPassToCopy = fileModel.mediaPath
            val appDataPath = fileModel.fallbackPath

            // Entries without an id, which include every entry whose type is not 0, launch no job;
            // applyMediaEdits does not look for a file for those types.
            if (TextUtils.isEmpty(fileId)) {
                fileIndex.seq++
                continue
            }

            // The first two id characters name the subfolder: an id starting with ab is written to
            // dataPath/ab/<id>.
            val subDir = fileId.substring(0, 2)
            val dstPath = "$dataPath/$subDir"
            val dstFile = File(dstPath, fileId)

            // The tree copy is tried only for a non-empty media path that isMediaPath allows. A
            // disallowed or empty media path goes to the app-data fallback instead, and a failed
            // tree copy does not fall back.
            coroutineScope.launch {
                if (!sdCardPathPassToCopy.isNullOrEmpty() && isMediaPath(
                        sdCardPathPassToCopy
                    )
                ) {
                    if (copyViaContentResolver(
                            sdCardPathPassToCopy,
                            dstFile,
                            mediaTreePath,
                            context
                        )
                    ) {
                        synchronized(copySuccessNum) { copySuccessNum.seq++ }

                        progress.postValue(50 + ((fileIndex.seq * 30).toFloat() / mediaModels.size))
                    } else {
                        // A failed copy clears retryType, so applyMediaEdits skips the entry
                        // instead of waiting for a file that will not come.
                        fileModel.retryType = 0
                    }
                } else if (!appDataPath.isNullOrEmpty()) {
                    if (FileUtils.copyFileSafe(File(appDataPath.toString()), dstFile)) {
                        synchronized(copySuccessNum) { copySuccessNum.seq++ }

                        progress.postValue(50 + ((fileIndex.seq * 30).toFloat() / mediaModels.size))
                    } else {
                        fileModel.retryType = 0
                    }
                } else {
                    fileModel.retryType = 0
                }

            }


            fileIndex.seq++

        }
        LogReporter.submitMergeLog("R copy success count :${copySuccessNum.seq}")
    }

    /**
     * Returns the lowercase hex SHA-1 of domain, a hyphen and relativePath, 40 characters, and
     * stores it as the model's fileId; for example, domain D and path a/b hash the string D-a/b.
     * For a null or non-zero type, or if hashing throws, it returns an empty string and leaves
     * fileId unchanged.
     */
    private fun computeFileId(fileModel: MediaModel): String {
        var fileId = ""
        try {
            if (fileModel.type != null && fileModel.type == 0) {
                val hashInput = fileModel.domain + "-" + fileModel.relativePath
                val digest = MessageDigest.getInstance("SHA-1")
                digest.update(hashInput.toByteArray())
                val messageDigest = digest.digest()
                val hexString = StringBuilder(2 * messageDigest.size)
                for (messageDigestByte in messageDigest) {
                    // %02x prints each byte as two hex digits, negative bytes included, so 20
                    // bytes give 40 characters.
                    hexString.append(String.format("%02x", messageDigestByte))
                }
                fileModel.fileId = hexString.toString()
                fileId = hexString.toString()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return fileId
    }

    /**
     * Without an attachment folder setting, this returns at once and copies nothing, clearing every
     * entry's retryType so the insert loop does not wait for it.
     */
    private fun moveAttachmentSDCard(dataPath: String, mediaModels: MutableList<MediaModel>) {
        val copySuccessNum = ByteCounter()
        val fileIndex = ByteCounter()
        val backupFile =
            AppPrefs.getLazyInstance().getBackupFile(getApplication())
        val mediaTreePath = backupFile?.attachmentPath
        if (mediaTreePath.isNullOrEmpty()) {
            mediaModels.forEach { it.retryType = 0 }
            return
        }
        // Media paths are resolved against the parent of the attachment folder setting: parent /p
        // with media path m/x.jpg gives /p/m/x.jpg.
        val mediaParentPath = File(mediaTreePath).parent
        while (fileIndex.seq < mediaModels.size) {
            if (cancelled) return

            val fileModel = mediaModels[fileIndex.seq]
            val fileId = computeFileId(fileModel)

            val sdCardPath = fileModel.mediaPath
            if (sdCardPath.isNullOrEmpty() && fileModel.fallbackPath.isNullOrEmpty()) {
                fileIndex.seq++
                fileModel.retryType = 0
                continue
            }

            var sdCardPathPassToCopy = ""
            // When there is no media path or no parent, the source stays empty and the job falls
            // to the app-data path.
            if (!fileModel.mediaPath.isNullOrEmpty() && !mediaParentPath.isNullOrEmpty()) {
                sdCardPathPassToCopy = mediaParentPath + "/" + fileModel.mediaPath
            }

            val appDataPath = fileModel.fallbackPath

            if (TextUtils.isEmpty(fileId)) {
                fileIndex.seq++
                continue
            }

            val subDir = fileId.substring(0, 2)
            val dstPath = "$dataPath/$subDir"
            val dstFile = File(dstPath, fileId)

            // Same choice of source as the Android R version, but the media copy reads a plain
            // file path.
            coroutineScope.launch {
                if (!sdCardPathPassToCopy.isNullOrEmpty() && isMediaPath(
                        sdCardPathPassToCopy
                    )
                ) {
                    if (FileUtils.copyFile(File(sdCardPathPassToCopy), dstFile)) {
                        copySuccessNum.seq++

                        progress.postValue(50 + ((fileIndex.seq * 30).toFloat() / mediaModels.size))
                    } else {
                        fileModel.retryType = 0
                    }
                } else if (!appDataPath.isNullOrEmpty()) {
                    if (FileUtils.copyFileSafe(File(appDataPath.toString()), dstFile)) {
                        copySuccessNum.seq++
                        progress.postValue(50 + ((fileIndex.seq * 30).toFloat() / mediaModels.size))
                    } else {
                        fileModel.retryType = 0
                    }
                } else {
                    fileModel.retryType = 0
                }

            }


            fileIndex.seq++

        }
        LogReporter.submitMergeLog("copy success count :${copySuccessNum.seq}")
    }

    /**
     * Decides whether a media-folder path may be copied. The first matching category, checked in
     * the order sticker, images, notes, audio, video, GIF, document, returns its preference flag
     * for either app's folder. A false result sends the copy job to the app-data fallback path
     * instead.
     */
    fun isMediaPath(sdCardPathPassToCopy: String): Boolean {
        return if (sdCardPathPassToCopy.contains(MediaFolder.WHATSAPP_STICKER.path)
            || sdCardPathPassToCopy.contains(MediaFolder.WABUSINESS_STICKER.path)
        ) {
            AppPrefs.getLazyInstance().featureFlagE
        } else if (sdCardPathPassToCopy.contains(MediaFolder.WHATSAPP_IMAGES.path)
            || sdCardPathPassToCopy.contains(MediaFolder.WABUSINESS_IMAGES.path)
        ) {
            AppPrefs.getLazyInstance().featureFlagD
        } else if (sdCardPathPassToCopy.contains(MediaFolder.WHATSAPP_NOTES.path)
            || sdCardPathPassToCopy.contains(MediaFolder.WABUSINESS_NOTES.path)
        ) {
            AppPrefs.getLazyInstance().featureFlagG
        } else if (sdCardPathPassToCopy.contains(MediaFolder.WHATSAPP_AUDIO.path)
            || sdCardPathPassToCopy.contains(MediaFolder.WABUSINESS_AUDIO.path)
        ) {
            AppPrefs.getLazyInstance().featureFlagB
        } else if (sdCardPathPassToCopy.contains(MediaFolder.WHATSAPP_VIDEO.path)
            || sdCardPathPassToCopy.contains(MediaFolder.WABUSINESS_VIDEO.path)
        ) {
            AppPrefs.getLazyInstance().featureFlagF
        } else if (sdCardPathPassToCopy.contains(MediaFolder.WHATSAPP_GIF.path)
            || sdCardPathPassToCopy.contains(MediaFolder.WABUSINESS_GIF.path)
        ) {
            AppPrefs.getLazyInstance().featureFlagA
        } else if (sdCardPathPassToCopy.contains(MediaFolder.WHATSAPP_DOCUMENT.path)
            || sdCardPathPassToCopy.contains(MediaFolder.WABUSINESS_DOCUMENT.path)
        ) {
            AppPrefs.getLazyInstance().featureFlagC
        } else {
            // other files are copied by default
            true
        }
    }

    /**
     * Runs on the IO dispatcher and returns at once: conversion, media map load, copy job launch,
     * then dbInsert, with an error or a cancel stopping the chain.
     */
    fun startConvert(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            cancelled = false
            progress.postValue(0f)
            LogReporter.submitMergeLog("start convert")
            // CacheCleaner progress is forwarded straight into progress.
            CacheCleaner.setProgressListener(ConversionProgressForwarder(this@MergeConvertVM))
            val mergeApp =
                AppPrefs.getLazyInstance().getMergeApp(context) ?: ""
            val dataPath = CacheCleaner.getBackupDir(mergeApp)
            // These defaults equal the WhatsApp values, so any app other than WhatsApp Business
            // converts with the WhatsApp paths and isBusiness 0.
            var waMsgStoreDbPath = AppConfig.waIosDbDir + "msgstore.db"
            var waMsgTempDirPath = AppConfig.waIosTempDir
            var isBusiness = 0

            val mergeApp2 =
                AppPrefs.getLazyInstance().getMergeApp(context)

            if (mergeApp2 == BackupAppType.WhatsApp.appName) {
                waMsgStoreDbPath = AppConfig.waIosDbDir + "msgstore.db"
                waMsgTempDirPath = AppConfig.waIosTempDir
                isBusiness = 0
            } else if (mergeApp2 == BackupAppType.WABusiness.appName) {
                waMsgStoreDbPath = AppConfig.waBusinessIosDbDir + "msgstore.db"
                waMsgTempDirPath = AppConfig.waBusinessIosTempDir
                isBusiness = 1
            }

            LogReporter.submitMergeLog(
                "convert db size ： " + FormatUtils2.formatSizeBinary(
                    File(waMsgStoreDbPath).length()
                )
            )
            progress.postValue(10f)

            // The config must be in place and ConvertDB initialized before AndroidToIOS runs.
            copyConfigFile(context)
            val errorCode = ConvertDB.AndroidToIOS(
                isBusiness,
                waMsgStoreDbPath,
                dataPath,
                waMsgTempDirPath,
                IosConversionProgressListener(this@MergeConvertVM)
            )
            // Posted after the native call returns, whatever its result.
            progress.postValue(50f)
            LogReporter.submitMergeLog("convert ios call :$errorCode")

            // A nonzero code ends the run: no media are copied and dbInsert is not started.
            if (errorCode != 0) {
                this@MergeConvertVM.errorCode.postValue(errorCode)
            } else {
                // The media map is read from the backup directory after a successful conversion,
                // and Gson's ArrayList result replaces the field.
                val mediaListJsonFile = File(dataPath, "AndroidToIosFileMap.json")
                val fr = FileReader(mediaListJsonFile)
                mediaModels.clear()
                mediaModels = fr.use { Gson().fromJson(it, MediaListTypeToken().type) }
                if (mediaModels.isNotEmpty()) {
                    LogReporter
                        .submitMergeLog("start copy media json  :" + mediaModels.size)
                    LogReporter.submitMergeLog(
                        "json file size  :" + FormatUtils2.formatSizeBinary(
                            mediaListJsonFile.length()
                        )
                    )
                    // Android R and later read attachments through the saved document tree;
                    // earlier versions open files directly under the tree's parent folder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        moveAttachmentAndroidR(dataPath, mediaModels, context)
                    } else {
                        moveAttachmentSDCard(dataPath, mediaModels)
                    }
                }
                // dbInsert starts while copy jobs may still run, and its wait on missing files
                // with nonzero retryType covers that overlap; it runs even for an empty media map.
                if (!cancelled) dbInsert(context)
            }
        }
    }

    /**
     * Builds a document URI by appending, after the tree path and an encoded slash, every path
     * segment that follows the Media segment, joined with %2F, then copies that document into
     * dstFile. For a/Media/b/c.jpg this gives tree%2Fb%2Fc.jpg. Returns true only when the
     * document exists and the copy completes.
     */
    private fun copyViaContentResolver(
        filePath: String,
        dstFile: File,
        mediaTreePath: String?,
        context: Context
    ): Boolean {
        val mediaDirectoryTreeId = filePath.split("/")
        // Without a Media segment, indexOf gives -1, so the whole path from its first segment is
        // used.
        var rootIndex = mediaDirectoryTreeId.indexOf("Media") + 1
        val str = StringBuffer()
        str.append(mediaTreePath)
        str.append("%2F")
        while (rootIndex <= mediaDirectoryTreeId.size) {
            val docId = mediaDirectoryTreeId[rootIndex]
            if (rootIndex == mediaDirectoryTreeId.size - 1) {
                val targetFileUri = str.append(docId).toString()
                val targetFile = DocumentFile.fromSingleUri(context, Uri.parse(targetFileUri))
                if (targetFile != null && targetFile.exists()) {
                    // Creates the two-character subfolder before writing.
                    dstFile.parentFile?.mkdirs()
                    var outChannel: FileOutputStream? = null
                    var sourceChannel: FileInputStream? = null
                    var sourceFileChannel: FileChannel? = null
                    var outFileChannel: FileChannel? = null
                    var sourceFile: ParcelFileDescriptor? = null
                    try {
                        val contentResolver = context.contentResolver
                        sourceFile = contentResolver?.openFileDescriptor(targetFile.uri, "r")
                        sourceChannel = FileInputStream(sourceFile?.fileDescriptor)
                        outChannel = FileOutputStream(dstFile)
                        sourceFileChannel = sourceChannel.channel
                        outFileChannel = outChannel.channel
                        // Maps the whole source read-only and writes it into the destination
                        // channel in one call.
                        val buffer = sourceFileChannel.map(FileChannel.MapMode.READ_ONLY, 0, sourceFileChannel.size())
                        outFileChannel.write(buffer)
                        return true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        outChannel?.close()
                        sourceChannel?.close()
                        sourceFileChannel?.close()
                        outFileChannel?.close()
                        sourceFile?.close()
                    }
                    return false
                } else {
                    return false
                }
            } else {
                str.append(docId).append("%2F")
            }
            if (rootIndex == mediaDirectoryTreeId.size) {
                break
            }
            rootIndex++
        }
        return false
    }

    /**
     * Sets both flags so every loop stops at its next check, and cancels the copy jobs still in
     * coroutineScope; coroutines started by startConvert and dbInsert live in other scopes and end
     * through the flags.
     */
    override fun onCleared() {
        super.onCleared()
        cleared = true
        cancelled = true
        coroutineScope.coroutineContext.cancelChildren()
    }

}
