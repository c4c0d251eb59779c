/*
 * Runs a three-stage merge on a background coroutine scope. merge combines the first file in the
 * merge backup directory into the output directory through ConvertDB. move reads a JSON list of
 * media entries and copies their source files under hashed names. insert then records each entry
 * in Manifest.db through DBCreater. The stages share outputDir and mediaList and chain themselves,
 * with progress moving through 0–50, 50–80 and 80–100, and resultCode posting 0 or an error code
 * at the end.
 */
package com.dalnonia.transfer.merge.vm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalnonia.icarefone.common.jni.ConvertDB
import com.dalnonia.icarefone.common.jni.DBCreater
import com.dalnonia.transfer.ios.model.MediaModel
import java.io.File
import java.io.FileReader
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.BackupAppType
import unnamed.CacheCleaner
import unnamed.FileUtils
import unnamed.FormatUtils2
import unnamed.FreeSpaceChecker
import unnamed.LogReporter

class MergeStartVM(application: Application) : AndroidViewModel(application) {
    /**
     * Holds 0 on success, -103 when no backup file exists, -104 for low free space, -105 when
     * Manifest.db is absent, -106 when the backup cannot be opened, or any nonzero status returned
     * by MergeDatabase.
     */
    val resultCode = MutableLiveData<Int>()
    val progress = MutableLiveData<Float>()
    /**
     * Posted only together with resultCode -104.
     */
    val requiredSpace = MutableLiveData<Long>()
    private var outputDir: String? = null
    private var mediaList = mutableListOf<MediaModel>()

    /**
     * With a SupervisorJob, a failed copy job launched on this scope does not cancel its siblings
     * or the move coroutine; onCleared cancels every pending stage.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCleared() {
        super.onCleared()
        scope.cancel()
    }

    fun insert(context: Context) {
        scope.launch(Dispatchers.Default) {
            val log = LogReporter
            log.submitMergeLog("start merge insert db")
            // insert can be called directly, so outputDir is derived from the same preference that
            // merge uses when it has not been set yet.
            if (outputDir.isNullOrEmpty()) {
                outputDir = CacheCleaner.clean(AppPrefs.getInstance().getMergeApp(context) ?: "")
            }
            progress.postValue(80f)
            val totalSpace = FreeSpaceChecker.getFreeSpace(
                context
            )
            // Reserves 100,000,000 bytes for each started block of 40,000 entries plus
            // 300,000,000; for example, 85,000 entries gives 85000/40000 = 2, plus 1 = 3, so
            // 600,000,000 bytes, and an empty list needs 400,000,000.
            val required = 100_000_000L * ((mediaList.size / 40_000) + 1) + 300_000_000L
            if (totalSpace < required) {
                requiredSpace.postValue(required)
                resultCode.postValue(-104)
                return@launch
            }
            if (!File("$outputDir/Manifest.db").exists()) {
                resultCode.postValue(-105)
                return@launch
            }
            val backupCtx: Long = DBCreater.AppdataBackupOpen(outputDir)
            log.submitMergeLog("merge open db backupCtx :$backupCtx")
            // A zero handle means the open failed, so no edits may be issued.
            if (backupCtx == 0L) {
                resultCode.postValue(-106)
                return@launch
            }
            val errCount = insertEntries(outputDir!!, backupCtx, mediaList)
            // The handle is closed only after every entry has been processed.
            DBCreater.AppdataBackupClose(backupCtx)
            log.submitMergeLog("insert db error count :$errCount")
            log.submitMergeLog("manifest file size  :${FormatUtils2.formatSizeBinary(File("$outputDir/Manifest.db").length())}")
            resultCode.postValue(0)
            progress.postValue(100f)
        }
    }

    /**
     * Returns the number of entries whose edit failed. Status 0 adds the copied file with mode 0,
     * and any other status removes the record with mode 2 and no path.
     */
    private fun insertEntries(
        outPutDir: String,
        backCtx: Long,
        mediaList: List<MediaModel>
    ): Int {
        var errCount = 0
        var i = 0
        while (i < mediaList.size) {
            val entry = mediaList[i]
            var filePath: String? = null
            if (entry.status == 0) {
                // Copied files live under a subdirectory named after the first two hex characters
                // of the id, matching the destination used in move.
                filePath = outPutDir + "/" + entry.fileId?.substring(0, 2) + "/" + entry.fileId
                if (!File(filePath).exists()) {
                    // A zero waitForFile means the file will not arrive, so the entry is skipped
                    // without counting an error; otherwise the same index is retried every 500 ms
                    // until the file exists.
                    if (entry.waitForFile == 0) {
                        i++
                        continue
                    }
                    // wait, then check the same entry again
                    Thread.sleep(500)
                    continue
                }
            }
            var err = -1
            if (DBCreater.AppdataBackupBeginEdit(backCtx) == 0) {
                err = if (entry.status == 0) {
                    DBCreater.AppdataBackupExecuteEdit(
                        backCtx, entry.domain,
                        entry.relativePath,
                        filePath,
                        0
                    )
                } else DBCreater.AppdataBackupExecuteEdit(
                    backCtx, entry.domain,
                    entry.relativePath,
                    null,
                    2
                )
                // Short-circuit evaluation means EndEdit is called only when the edit itself
                // succeeded.
                if (err != 0 ||
                    DBCreater.AppdataBackupEndEdit(
                        backCtx,
                        1
                    ) != 0
                ) errCount++
            } else errCount++
            i++
            progress.postValue((i * 20f / this.mediaList.size) + 80f)
        }
        return errCount
    }

    fun merge(context: Context) {
        scope.launch(Dispatchers.Default) {
            progress.postValue(0.0f)
            val log = LogReporter
            log.submitMergeLog("start merge")
            // Each merge resets outputDir from the stored app selection, which also picks the
            // output subdirectory below.
            outputDir = CacheCleaner.clean(AppPrefs.getInstance().getMergeApp(context) ?: "")
            val file = File(AppConfig.mergeBackupDir)
            val files = if (file.exists()) file.listFiles() else null
            if (!files.isNullOrEmpty()) {
                // Only the first listed file is merged, and File.listFiles gives no guaranteed
                // order.
                val filePath = files[0].absolutePath
                val type: Int
                val output: String
                val unit = AppPrefs.getInstance().getMergeApp(context)
                // WhatsApp uses type 0 and subdirectory 7c, WABusiness uses type 1 and 72, and any
                // other value falls back to type 0 with an empty output path.
                if (unit == BackupAppType.WhatsApp.value) {
                    type = 0
                    output = "$outputDir/7c"
                } else if (unit == BackupAppType.WABusiness.value) {
                    type = 1
                    output = "$outputDir/72"
                } else {
                    type = 0
                    output = ""
                }
                val mergeStatus = ConvertDB.MergeDatabase(
                    type,
                    filePath,
                    output
                ) { u1, uInt64 ->
                    progress.postValue((u1 / uInt64 * 50).toFloat())
                }
                progress.postValue(50.0f)
                log.submitMergeLog("merge call :$mergeStatus")
                // A nonzero status ends the chain, so move and insert never run.
                if (mergeStatus != 0) {
                    resultCode.postValue(mergeStatus)
                    return@launch
                }
                // move launches its own coroutine, so this coroutine finishes right after the
                // call.
                move(context)

            } else {
                log.submitMergeLog("merge no ios backup")
                resultCode.postValue(-103)
            }
        }
    }

    /**
     * Fills mediaList from MergeIosFileMap.json, copies every hashable entry in parallel, waits
     * for all copies and then starts insert.
     */
    fun move(context: Context) {
        scope.launch {
            val jsonFile = File(outputDir, "MergeIosFileMap.json")
            if (jsonFile.exists()) {
                val jsonReader = FileReader(jsonFile)
                mediaList.clear()
                mediaList = jsonReader.use {
                    Gson().fromJson(
                        it,
                        object : TypeToken<ArrayList<MediaModel>>() {}.type
                    )
                }
                if (mediaList.isNotEmpty()) {
                    LogReporter
                        .submitMergeLog("copy merge media json  :${mediaList.size}")
                    val successCount = AtomicInteger(0)
                    // count is read by each copy job when it finishes, so copy progress reflects
                    // how many entries had been dispatched by then, spread over 50–80.
                    var count = 0
                    val copyJobs = mutableListOf<Job>()
                    mediaList.forEach {
                        val sourcePath = it.sourcePath
                        if (sourcePath.isNullOrEmpty()) {
                            // An entry without a source has nothing to copy, so insertEntries must
                            // not wait for its file.
                            it.waitForFile = 0
                            count++
                        } else {
                            val fId = computeFileId(it)
                            // An empty id comes from a status other than 0 or a hashing exception.
                            // Such entries are not copied and not waited for.
                            if (fId.isEmpty()) {
                                it.waitForFile = 0
                                count++
                            } else {
                                val destination =
                                    File("$outputDir/${fId.substring(0, 2)}", fId)
                                // Copies are launched on scope and are awaited before insert.
                                // insertEntries waits for missing files of entries whose
                                // waitForFile is nonzero.
                                copyJobs += scope.launch {
                                    if (FileUtils.copyFile(File(sourcePath.toString()), destination)) {
                                        successCount.incrementAndGet()
                                        progress.postValue(
                                            (((count) * 30f) / mediaList.size) + 50f
                                        )
                                    } else {
                                        // A failed copy clears waitForFile, so insertEntries
                                        // skips the entry instead of waiting for its file.
                                        it.waitForFile = 0
                                    }
                                }
                                count++
                            }
                        }
                    }
                    // Waiting here guarantees that every copy has finished or failed before insert
                    // checks the files.
                    copyJobs.joinAll()
                    LogReporter
                        .submitMergeLog("copy merge success count :${successCount.get()}")
                }
            }
            // insert runs even when the JSON file is missing or empty, and then only the
            // free-space and Manifest.db checks and the open/close take place.
            insert(context)
        }
    }

    /**
     * Builds the id as the lowercase hex SHA-1 of "domain-relativePath" in UTF-8, giving 40
     * characters, and also stores it in entry.fileId. Any status other than 0 returns an empty
     * string.
     */
    private fun computeFileId(entry: MediaModel): String {
        try {
            var format = ""
            if (entry.status == 0) {
                val key = entry.domain + "-" + entry.relativePath
                val md = MessageDigest.getInstance("SHA-1")
                val data = key.toByteArray(charset("UTF-8"))
                md.update(data)
                val byteData = md.digest()

                val sb = StringBuilder(byteData.size * 2)


                for (b in byteData) {
                    // For a negative byte, %02x formats the unsigned 8-bit value, so -1 becomes
                    // "ff" and 10 becomes "0a".
                    format = String.format("%02x", b)
                    sb.append(format)
                }
                entry.fileId = sb.toString()
                return sb.toString()
            }
            return format
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only after an exception, so the caller sees an empty id and skips the copy.
        return ""
    }

}
