/*
 * Estimates the storage and per-category media sizes needed to merge a chat backup database, and
 * publishes the results through LiveData for the UI. checkFreeSize adds the attachment size, twice
 * the database size and a fixed reserve, clears caches, then posts either the bytes needed or 0 to
 * requiredSize. queryDB opens msgstore.db from a directory chosen by the saved merge app and takes
 * one of two paths. If message_media has rows, it classifies rows by folder and checks each file's
 * existence in a coroutine on scope, and a scheduled poller publishes the totals once the checks
 * settle. Otherwise it does a synchronous scan of messages. Both paths end by posting sizeMap, or
 * null on failure, and onCleared cancels pending checks and stops the poller.
 */
package com.dalnonia.transfer.merge.vm

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.BackupAppType
import unnamed.CacheCleaner
import unnamed.FormatUtils2
import unnamed.FreeSpaceChecker
import unnamed.LogReporter
import unnamed.MediaFolder
import unnamed.WhatsAppStorageHelper

class MergeQueryVM(application: Application) : AndroidViewModel(application) {

    /**
     * Single-thread poller that publishes the message_media totals. It is replaced on each
     * queryMessageMedia run and shut down either by publishProgress after it posts results or by
     * onCleared.
     */
    private var executor: ScheduledExecutorService? = null

    /**
     * Per-category byte totals. During a scan they are posted repeatedly as running totals and
     * then once more with final values, so observers see intermediate values first.
     */
    val gifSize = MutableLiveData<Long>()
    val audioSize = MutableLiveData<Long>()
    val docSize = MutableLiveData<Long>()
    val picSize = MutableLiveData<Long>()
    val stickerSize = MutableLiveData<Long>()
    val videoSize = MutableLiveData<Long>()
    val noteSize = MutableLiveData<Long>()
    /**
     * Final totals keyed gif, audio, pic, video, sti, doc and note. A null value tells observers
     * that no table had rows or that the query threw.
     */
    val sizeMap = MutableLiveData<Map<String, Long>?>()
    /**
     * Bytes needed when free space falls short, or 0 when enough space is available.
     */
    val requiredSize = MutableLiveData<Long>()
    /**
     * Posted only as -1, when msgstore.db does not exist; the other outcomes are reported through
     * sizeMap.
     */
    val dbStatus = MutableLiveData<Int>()
    /**
     * Runs the per-file existence checks launched by queryMessageMedia. onCleared cancels its
     * children, which stops checks that are still pending.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Launches on its own IO scope rather than scope, so onCleared does not cancel it. It posts
     * requiredSize exactly once per call.
     */
    fun checkFreeSize(context: Context, attachSize: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            val appType = AppPrefs.getInstance().getMergeApp(context)
            // Every app value other than the business variant falls back to the default directory
            // here, including the GB variant.
            val dbDir = when {
                appType == BackupAppType.WhatsApp.appName -> AppConfig.waIosDbDir
                appType == BackupAppType.WABusiness.appName -> AppConfig.waBusinessIosDbDir
                else -> AppConfig.waIosDbDir
            }
            val dbFile = File(dbDir, "msgstore.db")
            // File.length() returns 0 for a missing file, so an absent database only lowers the
            // estimate instead of failing.
            val dbSize = dbFile.length()
            LogReporter
                .submitMergeLog(
                    "attach : "
                            + FormatUtils2.formatSize(attachSize)
                            + "  db: "
                            + FormatUtils2.formatSize(dbSize)
                )
            val extraSize = 300 * 1000L * 1000L //预留 300M 空间
            // The database counts twice because the merge needs room for a second copy of it.
            // Example: attachSize 1,000,000,000 plus dbSize 200,000,000 gives 1,000,000,000 +
            // 400,000,000 + 300,000,000 = 1,700,000,000 bytes needed.
            val needSize = attachSize + dbSize * 2 + extraSize
            LogReporter
                .submitMergeLog(
                    "start check size need: "
                            + FormatUtils2.formatSize(needSize)
                )
            // Caches are cleared before free space is measured, so the space they held counts as
            // available.
            CacheCleaner.clearIosCache(null)
            CacheCleaner.clearAll()
            LogReporter
                .submitMergeLog("clean ios cache end")
            val freeSize = FreeSpaceChecker.getFreeSpace(context)
            // The comparison is strict, so needing exactly the free amount counts as enough and
            // posts 0.
            if (needSize > freeSize) {
                requiredSize.postValue(needSize)
                LogReporter
                    .submitMergeLog("size not enough : " + FormatUtils2.formatSize(needSize - freeSize))
            } else {
                requiredSize.postValue(0L)
                LogReporter
                    .submitMergeLog(
                        "size enough : " + FormatUtils2.formatSize(
                            freeSize
                        )
                    )
            }
        }
    }

    /**
     * Scan coroutines started by checkFreeSize and queryDB run on their own scopes and are not
     * cancelled here; only the checks on scope and the poller stop.
     */
    override fun onCleared() {
        super.onCleared()
        scope.coroutineContext.cancelChildren()
        executor?.shutdownNow()
    }

    /**
     * Runs on a fresh Default-dispatcher scope. message_media is preferred whenever it reports
     * rows, and messages is used only as a fallback. The database is closed either by the helper
     * that runs or here, on the empty and error paths.
     */
    fun queryDB(context: Context) {
        CoroutineScope(Dispatchers.Default).launch {
            val appType = AppPrefs.getInstance().getMergeApp(context)
            // Unlike checkFreeSize, this also maps the GB variant to its own directory.
            val dbDir = when {
                appType == BackupAppType.WhatsApp.appName -> AppConfig.waIosDbDir
                appType == BackupAppType.WABusiness.appName -> AppConfig.waBusinessIosDbDir
                appType == BackupAppType.GBWhatsApp.appName -> AppConfig.gbIosDbDir
                else -> {
                    AppConfig.waIosDbDir
                }
            }
            LogReporter.submitMergeLog("start query db")
            val dbFile = File(dbDir, "msgstore.db")
            // On this path only dbStatus is posted, so observers of sizeMap receive no value.
            if (!dbFile.exists()) {
                dbStatus.postValue(-1)
                LogReporter.submitMergeLog("db is not exists")
                return@launch
            }
            var db: SQLiteDatabase? = null
            try {
                db = SQLiteDatabase.openOrCreateDatabase(dbDir + "msgstore.db", null)
                when {
                    WhatsAppStorageHelper.tableHasRows(
                        db,
                        "message_media"
                    ) -> {
                        queryMessageMedia(context, db)
                        LogReporter.submitMergeLog("query message_media")
                    }
                    // Reached only when tableHasRows reports no rows for message_media.
                    WhatsAppStorageHelper.tableHasRows(db, "messages") -> {
                        queryMessages(db)
                        LogReporter.submitMergeLog("query messages")
                    }
                    else -> {
                        db.close()
                        sizeMap.postValue(null)
                        LogReporter.submitMergeLog("no table to query")
                    }
                }
            } catch (e: Exception) {
                // db is still null if the open call itself threw.
                db?.close()
                sizeMap.postValue(null)
                LogReporter.submitMergeLog("open db exception:" + e.message)
                e.printStackTrace()
            }
        }
    }

    /**
     * Classifies each message_media row by which app media folder its file_path contains, and
     * launches one existence check per new hash. Only files found under the backup directory add
     * their file_size to the category total. The cursor and database are closed right after the
     * loop, while checks may still be running, because each check uses only the row values it
     * captured. Final totals are published later by publishProgress on the scheduled executor.
     */
    private fun queryMessageMedia(
        context: Context,
        db: SQLiteDatabase
    ) {
        // The app type is read through the Application rather than context. Any value other than
        // the first variant, GB included, selects the business folders below.
        val appType = AppPrefs.getInstance().getMergeApp(getApplication<Application>())
        val gifFolder = if (appType == BackupAppType.WhatsApp.appName) {
            MediaFolder.WHATSAPP_GIF.path
        } else {
            MediaFolder.WABUSINESS_GIF.path
        }
        val audioFolder = if (appType == BackupAppType.WhatsApp.appName) {
            MediaFolder.WHATSAPP_AUDIO.path
        } else {
            MediaFolder.WABUSINESS_AUDIO.path
        }
        val docFolder = if (appType == BackupAppType.WhatsApp.appName) {
            MediaFolder.WHATSAPP_DOCUMENT.path
        } else {
            MediaFolder.WABUSINESS_DOCUMENT.path
        }
        val imageFolder = if (appType == BackupAppType.WhatsApp.appName) {
            MediaFolder.WHATSAPP_IMAGES.path
        } else {
            MediaFolder.WABUSINESS_IMAGES.path
        }
        val stickerFolder = if (appType == BackupAppType.WhatsApp.appName) {
            MediaFolder.WHATSAPP_STICKER.path
        } else {
            MediaFolder.WABUSINESS_STICKER.path
        }
        val videoFolder = if (appType == BackupAppType.WhatsApp.appName) {
            MediaFolder.WHATSAPP_VIDEO.path
        } else {
            MediaFolder.WABUSINESS_VIDEO.path
        }
        val noteFolder = if (appType == BackupAppType.WhatsApp.appName) {
            MediaFolder.WHATSAPP_NOTES.path
        } else {
            MediaFolder.WABUSINESS_NOTES.path
        }

        val backupDir = WhatsAppStorageHelper.getBackupFilePath(context)
        // These Ref holders let the coroutines and the poller share mutable totals. Each holder is
        // also the lock for its own category.
        val totalGif = Ref.LongRef()
        val totalAudio = Ref.LongRef()
        val totalDoc = Ref.LongRef()
        val totalPic = Ref.LongRef()
        val totalSticker = Ref.LongRef()
        val totalVideo = Ref.LongRef()
        val totalNote = Ref.LongRef()

        // 异步任务计数器
        val taskIssued = AtomicInteger(0)
        // publishProgress compares this counter with taskIssued to decide when the checks have
        // settled.
        val taskCompleted = AtomicInteger(0)
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery("select * from message_media", null)
            // The hash set is shared across all categories, so a hash seen first under one folder
            // is not counted again under another. The first row with a given hash wins, and the
            // set is touched only on this loop's thread.
            val duplicateSet: MutableSet<String> = LinkedHashSet()
            while (cursor.moveToNext()) {
                val path = cursor.getString(
                    cursor.getColumnIndex("file_path")
                )
                val size = cursor.getLong(cursor.getColumnIndex("file_size"))
                val hash = cursor.getString(cursor.getColumnIndex("file_hash"))
                // Rows without a path are skipped before the hash check, so they never reserve a
                // hash.
                if (TextUtils.isEmpty(path)) {
                    continue
                }
                when {
                    // Branch order matters: a path that contains several folder names is counted
                    // only in the first matching category, starting with images.
                    path.contains(imageFolder) -> {
                        // Rows with a null hash are never counted. A path that matches no folder
                        // adds nothing and reserves no hash.
                        if (!duplicateSet.contains(hash) && hash != null) {
                            duplicateSet.add(hash)
                            taskIssued.incrementAndGet()
                            // path, size and hash are per-iteration vals, so each coroutine keeps
                            // its own row's values even after the loop moves on.
                            scope.launch {
                                if (WhatsAppStorageHelper.mediaFileExists(
                                        context,
                                        path,
                                        backupDir
                                    )
                                ) {
                                    // Locking the holder serialises concurrent additions from
                                    // checks that run on different IO threads.
                                    synchronized(totalPic) {
                                        totalPic.element += size
                                        picSize.postValue(totalPic.element)
                                    }
                                }
                                // The task counts as completed whether or not the file exists. If
                                // mediaFileExists throws, this line is skipped and the task stays
                                // outstanding. publishProgress still publishes once a full tick
                                // passes with no new completions.
                                taskCompleted.incrementAndGet()
                            }
                        }
                    }
                    path.contains(audioFolder) -> {
                        if (!duplicateSet.contains(hash) && hash != null) {
                            duplicateSet.add(hash)
                            taskIssued.incrementAndGet()
                            scope.launch {
                                if (WhatsAppStorageHelper.mediaFileExists(
                                        context,
                                        path,
                                        backupDir
                                    )
                                ) {
                                    synchronized(totalAudio) {
                                        totalAudio.element += size
                                        audioSize.postValue(totalAudio.element)
                                    }
                                }
                                taskCompleted.incrementAndGet()
                            }
                        }
                    }
                    path.contains(gifFolder) -> {
                        if (!duplicateSet.contains(hash) && hash != null) {
                            duplicateSet.add(hash)
                            taskIssued.incrementAndGet()
                            scope.launch {
                                if (WhatsAppStorageHelper.mediaFileExists(
                                        context,
                                        path,
                                        backupDir
                                    )
                                ) {
                                    synchronized(totalGif) {
                                        totalGif.element += size
                                        gifSize.postValue(totalGif.element)
                                    }
                                }
                                taskCompleted.incrementAndGet()
                            }
                        }
                    }
                    path.contains(videoFolder) -> {
                        if (!duplicateSet.contains(hash) && hash != null) {
                            duplicateSet.add(hash)
                            taskIssued.incrementAndGet()
                            scope.launch {
                                if (WhatsAppStorageHelper.mediaFileExists(
                                        context,
                                        path,
                                        backupDir
                                    )
                                ) {
                                    synchronized(totalVideo) {
                                        totalVideo.element += size
                                        videoSize.postValue(totalVideo.element)
                                    }
                                }
                                taskCompleted.incrementAndGet()
                            }
                        }
                    }
                    path.contains(stickerFolder) -> {
                        if (!duplicateSet.contains(hash) && hash != null) {
                            duplicateSet.add(hash)
                            taskIssued.incrementAndGet()
                            scope.launch {
                                if (WhatsAppStorageHelper.mediaFileExists(
                                        context,
                                        path,
                                        backupDir
                                    )
                                ) {
                                    synchronized(totalSticker) {
                                        totalSticker.element += size
                                        stickerSize.postValue(totalSticker.element)
                                    }
                                }
                                taskCompleted.incrementAndGet()
                            }
                        }
                    }
                    path.contains(docFolder) -> {
                        if (!duplicateSet.contains(hash) && hash != null) {
                            duplicateSet.add(hash)
                            taskIssued.incrementAndGet()
                            scope.launch {
                                if (WhatsAppStorageHelper.mediaFileExists(
                                        context,
                                        path,
                                        backupDir
                                    )
                                ) {
                                    synchronized(totalDoc) {
                                        totalDoc.element += size
                                        docSize.postValue(totalDoc.element)
                                    }
                                }
                                taskCompleted.incrementAndGet()
                            }
                        }
                    }
                    path.contains(noteFolder) -> {
                        if (!duplicateSet.contains(hash) && hash != null) {
                            duplicateSet.add(hash)
                            taskIssued.incrementAndGet()
                            scope.launch {
                                if (WhatsAppStorageHelper.mediaFileExists(
                                        context,
                                        path,
                                        backupDir
                                    )
                                ) {
                                    synchronized(totalNote) {
                                        totalNote.element += size
                                        noteSize.postValue(totalNote.element)
                                    }
                                }
                                taskCompleted.incrementAndGet()
                            }
                        }
                    }
                }
            }
            // Closed as soon as all rows are dispatched, because the launched checks need neither
            // the cursor nor the database.
            cursor.close()
            db.close()
            // -1 until the first tick, so a first tick with no check finished yet still waits.
            val progress = Ref.IntRef().apply { element = -1 }
            // 取出所有统计完成后，最后把分类存放的记录都 post 出去
            executor?.shutdownNow()
            // Because the old poller is stopped before the field is replaced, only the newest
            // scan's poller keeps publishing.
            executor = Executors.newSingleThreadScheduledExecutor()
            // The first tick comes after 100 ms, then one every second. Example with 50 checks:
            // tick 1 sees 20 done and progress is -1, so it waits. Tick 2 sees 35 and waits. Tick
            // 3 sees 35 again, which equals progress, so it publishes with 15 checks unfinished.
            // If all 50 had been done, it would publish at once.
            executor?.scheduleAtFixedRate({
                publishProgress(
                    taskIssued,
                    taskCompleted,
                    progress,
                    this@MergeQueryVM,
                    totalGif,
                    totalAudio,
                    totalPic,
                    totalVideo,
                    totalSticker,
                    totalDoc,
                    totalNote
                )
            }, 100, 1000, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // If the exception came during the row loop, no poller is scheduled, so this null is
            // the only final result posted.
            e.printStackTrace()
            cursor?.close()
            db.close()
            sizeMap.postValue(null)
            LogReporter
                .submitMergeLog("query db message_media Exception: " + e.message)
        }
    }

    /**
     * Scans the messages table synchronously, counting media by media_wa_type instead of folder
     * and without checking that files exist. Gif and note have no type mapping here and are always
     * posted as 0. Totals are posted as running values during the loop, then once more at the end
     * together with sizeMap.
     */
    private fun queryMessages(db: SQLiteDatabase) {
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery("select * from messages", null)
            var totalDoc: Long = 0
            var totalAudio: Long = 0
            var totalPic: Long = 0
            var totalVideo: Long = 0
            var totalSticker: Long = 0
            val hashSet: MutableSet<String> = LinkedHashSet()
            while (cursor.moveToNext()) {
                val mediaType = cursor.getInt(cursor.getColumnIndex("media_wa_type"))
                // Type 0 rows are skipped before any column beyond the type is read.
                if (mediaType == 0) {
                    continue
                }
                val jid = cursor.getString(cursor.getColumnIndex("key_remote_jid"))
                // Rows whose jid ends with @broadcast are excluded from every total.
                if (jid.endsWith("@broadcast")) {
                    continue
                }
                val length = cursor.getLong(cursor.getColumnIndex("media_size"))
                val hash = cursor.getString(cursor.getColumnIndex("media_hash"))
                // Types 13 and 20 both count as stickers. Any type not listed adds nothing and
                // does not reserve its hash.
                when (mediaType) {
                    1 -> {
                        // As in queryMessageMedia, the hash set spans all types, so a hash counted
                        // once is skipped for any later type.
                        if (!hashSet.contains(hash) && hash != null) {
                            totalPic += length
                            hashSet.add(hash)
                            picSize.postValue(totalPic)
                        }
                    }
                    2 -> {
                        if (!hashSet.contains(hash) && hash != null) {
                            totalAudio += length
                            hashSet.add(hash)
                            audioSize.postValue(totalAudio)
                        }
                    }
                    13, 20 -> {
                        if (!hashSet.contains(hash) && hash != null) {
                            totalSticker += length
                            hashSet.add(hash)
                            stickerSize.postValue(totalSticker)
                        }
                    }
                    3 -> {
                        if (!hashSet.contains(hash) && hash != null) {
                            totalVideo += length
                            hashSet.add(hash)
                            videoSize.postValue(totalVideo)
                        }
                    }
                    9 -> {
                        if (!hashSet.contains(hash) && hash != null) {
                            totalDoc += length
                            hashSet.add(hash)
                            docSize.postValue(totalDoc)
                        }
                    }
                }
            }
            cursor.close()
            db.close()
            // After the database is closed, every category is posted again so the LiveData values
            // match the sizeMap posted below.
            gifSize.postValue(0)
            // 取出所有统计完成后，最后把分类存放的记录都 post 出去
            audioSize.postValue(totalAudio)
            picSize.postValue(totalPic)
            videoSize.postValue(totalVideo)
            stickerSize.postValue(totalSticker)
            docSize.postValue(totalDoc)
            noteSize.postValue(0)
            // The keys match those in publishProgress, so observers read both paths the same way.
            val map: MutableMap<String, Long> =
                LinkedHashMap()
            map["gif"] = 0
            map["audio"] = totalAudio
            map["pic"] = totalPic
            map["video"] = totalVideo
            map["sti"] = totalSticker
            map["doc"] = totalDoc
            map["note"] = 0
            sizeMap.postValue(map)
            LogReporter.submitMergeLog(
                "query db messages attach finish audio==" + totalAudio
                        + " pic==" + totalPic
                        + " video==" + totalVideo
                        + " sti==" + totalSticker
                        + " doc==" + totalDoc
            )
        } catch (e: Exception) {
            e.printStackTrace()
            cursor?.close()
            db.close()
            sizeMap.postValue(null)
            LogReporter.submitMergeLog("query db messages Exception: " + e.message)
        }
    }

    /**
     * Called on the executor thread once per poller tick. It waits while checks remain outstanding
     * and the completed count has changed since the last tick. Otherwise it stops the poller and
     * posts the current totals, which can still grow if outstanding checks finish later.
     */
    private fun publishProgress(
        taskIssued: AtomicInteger,
        taskCompleted: AtomicInteger,
        progress: Ref.IntRef,
        vm: MergeQueryVM,
        gifSize: Ref.LongRef,
        audioSize: Ref.LongRef,
        pictureSize: Ref.LongRef,
        videoSize: Ref.LongRef,
        stickerSize: Ref.LongRef,
        docSize: Ref.LongRef,
        noteSize: Ref.LongRef
    ) {
        val issued = taskIssued.get()
        val finished = taskCompleted.get()
        // 任务未完成且仍有进展时继续等待，否则发布当前结果
        if (issued > finished && progress.element != finished) {
            // Stores this tick's count so the next tick can tell whether any check finished in
            // between.
            progress.element = finished
            return
        }
        // Shutting down the poller from inside its own task prevents further ticks, so the results
        // below are posted once per scan.
        vm.executor?.shutdownNow()
        vm.gifSize.postValue(gifSize.element)
        vm.audioSize.postValue(audioSize.element)
        vm.picSize.postValue(pictureSize.element)
        vm.videoSize.postValue(videoSize.element)
        vm.stickerSize.postValue(stickerSize.element)
        vm.docSize.postValue(docSize.element)
        vm.noteSize.postValue(noteSize.element)
        // Built from the same holders just posted to the individual LiveData fields, in the same
        // key order as queryMessages.
        val map: MutableMap<String, Long> =
            LinkedHashMap()
        map["gif"] = gifSize.element
        map["audio"] = audioSize.element
        map["pic"] = pictureSize.element
        map["video"] = videoSize.element
        map["sti"] = stickerSize.element
        map["doc"] = docSize.element
        map["note"] = noteSize.element
        vm.sizeMap.postValue(map)
        LogReporter.submitMergeLog(
            "query db message_media attach finish gif=="
                    + gifSize.element
                    + " audio=="
                    + audioSize.element
                    + " pic=="
                    + pictureSize.element
                    + " video=="
                    + videoSize.element
                    + " sti=="
                    + stickerSize.element
                    + " doc=="
                    + docSize.element
                    + " note=="
                    + noteSize.element
        )
    }
}
