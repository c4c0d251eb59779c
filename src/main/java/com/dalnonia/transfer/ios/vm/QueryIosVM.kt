/*
 * Reads an iOS-side WhatsApp, WhatsApp Business or GBWhatsApp message database and the device's
 * free storage, and publishes the results through LiveData fields. queryDB picks the database
 * folder from the saved transfer app, opens msgstore.db and routes to a counting method according
 * to which table has rows. Each counting method launches its own background coroutine, hands fresh
 * holders to a task function, and when that coroutine ends posts the holders' totals to the
 * per-type size and count fields and to typeSizes. The open database is shared with those
 * coroutines, so queryDB drops its reference instead of closing it. checkFreeSize works on its
 * own: it estimates the space a transfer needs, clears iOS caches, and posts requiredSize.
 */
package com.dalnonia.transfer.ios.vm

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.ByteCounter
import unnamed.CacheCleaner
import unnamed.FormatUtils2
import unnamed.FreeSpaceChecker
import unnamed.LogReporter
import unnamed.LongHolder
import unnamed.MediaFolder
import unnamed.MessengerApp
import unnamed.WhatsAppStorageHelper

/**
 * Every field is written with postValue from background dispatchers, so observers see values only
 * after the main thread delivers them, and a rapid series of posts may reach them as just the last
 * value.
 */
class QueryIosVM(application: Application) : AndroidViewModel(application) {
    /**
     * Byte totals per media category; the GB and WhatsApp paths post each one once their query
     * coroutine ends, and gbMediaFileTask also posts running picture totals to picSize as files
     * are found.
     */
    val gifSize = MutableLiveData<Long>()
    val audioSize = MutableLiveData<Long>()
    val docSize = MutableLiveData<Long>()
    val picSize = MutableLiveData<Long>()
    val stickerSize = MutableLiveData<Long>()
    val videoSize = MutableLiveData<Long>()
    val noteSize = MutableLiveData<Long>()
    /**
     * Sizes keyed by gif, audio, pic, video, sti, doc and note; null is posted when opening or
     * querying throws, or when neither table reports rows.
     */
    val typeSizes = MutableLiveData<Map<String, Long>>()
    val requiredSize = MutableLiveData<Long>()
    /**
     * queryDB posts -1 here when msgstore.db is absent from the chosen folder, and posts no other
     * value.
     */
    val dbState = MutableLiveData<Int>()
    /**
     * Number of message rows whose message_type is 0; only the WhatsApp and WhatsApp Business
     * paths post it.
     */
    val messageCount = MutableLiveData<Int>()
    val gifCount = MutableLiveData<Int>()
    val docCount = MutableLiveData<Int>()
    val picCount = MutableLiveData<Int>()
    val stickerCount = MutableLiveData<Int>()
    val videoCount = MutableLiveData<Int>()
    val audioCount = MutableLiveData<Int>()
    val noteCount = MutableLiveData<Int>()

    fun queryDB(context: Context) {
        viewModelScope.launch(Dispatchers.Default) {
            val app = AppPrefs.lazyInstance.getTransferApp(context)
            // Any key other than the three known apps, including null, falls back to the WhatsApp
            // folder.
            val dbPath = when {
                app == MessengerApp.WhatsApp.getKey() -> {
                    AppConfig.waIosDbDir
                }

                app == MessengerApp.WABusiness.getKey() -> {
                    AppConfig.waBusinessIosDbDir
                }

                app == MessengerApp.GBWhatsApp.getKey() -> {
                    AppConfig.gbIosDbDir
                }

                else -> {
                    AppConfig.waIosDbDir
                }
            }

            LogReporter.submitIosLog("start query db")
            // Without this check, openOrCreateDatabase below would create an empty database
            // instead of reporting a missing one.
            if (!File(dbPath, "msgstore.db").exists()) {
                dbState.postValue(-1)
                LogReporter.submitIosLog("db is not exists")
                return@launch
            }
            var database: SQLiteDatabase? = null
            try {
                database =
                    SQLiteDatabase.openOrCreateDatabase(dbPath + "msgstore.db", null)
                // message_media is tried first; the messages table is used only when message_media
                // reports no rows.
                if (WhatsAppStorageHelper.tableHasRows(database, "message_media")) {
                    val transferApp = AppPrefs.lazyInstance.getTransferApp(context)
                    // This when has no else branch, so an unknown app key queries nothing, leaves
                    // database set so the finally block closes it, and still logs the
                    // message_media line.
                    when {
                        transferApp == MessengerApp.WhatsApp.getKey() -> {
                            countMessageType(database)
                            queryWhatsAppMedia(context, database)
                            // The media method returns right after launching a coroutine that
                            // keeps reading this database, so clearing the reference stops the
                            // finally block from closing it under that coroutine.
                            database = null
                        }

                        transferApp == MessengerApp.WABusiness.getKey() -> {
                            countMessageType(database)
                            queryWhatsAppMedia(context, database)
                            database = null
                        }

                        transferApp == MessengerApp.GBWhatsApp.getKey() -> {
                            queryGBMedia(context, database)
                            database = null
                        }
                    }
                    LogReporter.submitIosLog("query message_media")
                } else if (WhatsAppStorageHelper.tableHasRows(database, "messages")) {
                    queryMessages(database)
                    // Cleared for the same reason: messagesQueryTask runs in a launched coroutine
                    // that still uses the database.
                    database = null
                    LogReporter.submitIosLog("query messages")
                } else {
                    typeSizes.postValue(null)
                    LogReporter.submitIosLog("no table to query")
                }
            } catch (e: Exception) {
                typeSizes.postValue(null)
                LogReporter.submitIosLog("open db exception:" + e.message)
                e.printStackTrace()
            } finally {
                database?.close()
            }
        }
    }

    private fun countMessageType(database: SQLiteDatabase) {
        var cursor: Cursor? = null
        try {
            // Runs synchronously on queryDB's coroutine before the media query is launched. For
            // message_type values 0, 1, null and 0, the null row is skipped and count ends at 2.
            cursor = database.rawQuery("select message_type from message", null)
            var count = 0
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    if (cursor.getInt(0) == 0) {
                        count++
                    }
                }
            }
            messageCount.postValue(count)
        } catch (e: Exception) {
            // On failure messageCount is never posted, so observers keep their previous value.
            e.printStackTrace() // ignore exception
        } finally {
            cursor?.close()
        }
    }

    /**
     * Both the WhatsApp and GBWhatsApp folder keys and both media roots are handed on. In
     * gbMediaFileTask, a path that contains the match key is checked under the GB root and any
     * other path under the WhatsApp root.
     */
    private fun queryGBMedia(context: Context, database: SQLiteDatabase) {
        val gif = MediaFolder.WHATSAPP_GIF.key
        val audio = MediaFolder.WHATSAPP_AUDIO.key
        val document = MediaFolder.WHATSAPP_DOCUMENT.key
        val images = MediaFolder.WHATSAPP_IMAGES.key
        val sticker = MediaFolder.WHATSAPP_STICKER.key
        val video = MediaFolder.WHATSAPP_VIDEO.key
        val notes = MediaFolder.WHATSAPP_NOTES.key
        val gbGif = MediaFolder.GBWHATSAPP_GIF.key
        val gbAudio = MediaFolder.GBWHATSAPP_AUDIO.key
        val gbDocument = MediaFolder.GBWHATSAPP_DOCUMENT.key
        val gbImages = MediaFolder.GBWHATSAPP_IMAGES.key
        val gbSticker = MediaFolder.GBWHATSAPP_STICKER.key
        val gbVideo = MediaFolder.GBWHATSAPP_VIDEO.key
        val gbNotes = MediaFolder.GBWHATSAPP_NOTES.key
        val gbDir = WhatsAppStorageHelper.getGbWhatsAppMediaPath(context)
        val wpDir = WhatsAppStorageHelper.getWhatsAppMediaPath(context)
        // Fresh holders are made on every call, shared by reference with the task and read back
        // once it ends. gbMediaFileTask uses picSize as its lock, so picture updates from parallel
        // tasks take turns.
        val gifSize = LongHolder()
        val gifCount = ByteCounter()
        val audioSize = LongHolder()
        val audioCount = ByteCounter()
        val picSize = LongHolder()
        val picCount = ByteCounter()
        val videoSize = LongHolder()
        val videoCount = ByteCounter()
        val stickerSize = LongHolder()
        val stickerCount = ByteCounter()
        val docSize = LongHolder()
        val docCount = ByteCounter()
        val noteSize = LongHolder()
        val noteCount = ByteCounter()
        // This nested launch returns at once, so queryDB's coroutine finishes while this work
        // runs.
        viewModelScope.launch(Dispatchers.Default) {
            messageGbMediaQuery(
                database,
                images,
                audio,
                gif,
                video,
                sticker,
                document,
                notes,
                this@QueryIosVM,
                gbImages,
                context,
                gbDir,
                wpDir,
                picSize,
                picCount,
                gbAudio,
                audioSize,
                audioCount,
                gbGif,
                gifSize,
                gifCount,
                gbVideo,
                videoSize,
                videoCount,
                gbSticker,
                stickerSize,
                stickerCount,
                gbDocument,
                docSize,
                docCount,
                gbNotes,
                noteSize,
                noteCount
            )
        }.invokeOnCompletion {
            // invokeOnCompletion runs whether the coroutine completes, fails or is cancelled, so
            // partial totals are posted in those cases too. It runs on whichever thread finishes
            // the job, which is why postValue is used.
            this.gifSize.postValue(gifSize.value)
            this.audioSize.postValue(audioSize.value)
            this.picSize.postValue(picSize.value)
            this.videoSize.postValue(videoSize.value)
            this.stickerSize.postValue(stickerSize.value)
            this.docSize.postValue(docSize.value)
            this.noteSize.postValue(noteSize.value)
            this.gifCount.postValue(gifCount.count)
            this.docCount.postValue(docCount.count)
            this.picCount.postValue(picCount.count)
            this.stickerCount.postValue(stickerCount.count)
            this.videoCount.postValue(videoCount.count)
            this.audioCount.postValue(audioCount.count)
            this.noteCount.postValue(noteCount.count)
            // These keys match the ones queryWhatsAppMedia uses, so observers of typeSizes read
            // the same names on either path.
            val map = mutableMapOf<String, Long>()
            map["gif"] = gifSize.value
            map["audio"] = audioSize.value
            map["pic"] = picSize.value
            map["video"] = videoSize.value
            map["sti"] = stickerSize.value
            map["doc"] = docSize.value
            map["note"] = noteSize.value
            typeSizes.postValue(map)
            LogReporter.submitIosLog(
                "query db message_media attach finish"
                        + " gif==" + gifSize.value
                        + " audio==" + audioSize.value
                        + " pic==" + picSize.value
                        + " video==" + videoSize.value
                        + " sti==" + stickerSize.value
                        + " doc==" + docSize.value
                        + " note==" + noteSize.value
            )
        }
    }

    private fun queryWhatsAppMedia(context: Context, database: SQLiteDatabase) {
        val gif: String
        val audio: String
        val document: String
        val images: String
        val sticker: String
        val video: String
        val notes: String
        // The app is read from the Application, not from the context argument. queryDB calls this
        // only for WhatsApp or WhatsApp Business, so the else branch takes the Business folder
        // keys.
        val transferApp = AppPrefs.lazyInstance.getTransferApp(getApplication<Application>())
        when {
            transferApp == MessengerApp.WhatsApp.getKey() -> {
                gif = MediaFolder.WHATSAPP_GIF.key
                audio = MediaFolder.WHATSAPP_AUDIO.key
                document = MediaFolder.WHATSAPP_DOCUMENT.key
                images = MediaFolder.WHATSAPP_IMAGES.key
                sticker = MediaFolder.WHATSAPP_STICKER.key
                video = MediaFolder.WHATSAPP_VIDEO.key
                notes = MediaFolder.WHATSAPP_NOTES.key
            }

            else -> {
                gif = MediaFolder.WABUSINESS_GIF.key
                audio = MediaFolder.WABUSINESS_AUDIO.key
                document = MediaFolder.WABUSINESS_DOCUMENT.key
                images = MediaFolder.WABUSINESS_IMAGES.key
                sticker = MediaFolder.WABUSINESS_STICKER.key
                video = MediaFolder.WABUSINESS_VIDEO.key
                notes = MediaFolder.WABUSINESS_NOTES.key
            }
        }

        // The backup path is passed to the task in place of media roots, so this path checks files
        // against one location.
        val backupFilePath = WhatsAppStorageHelper.getBackupFilePath(context)
        val gifSize = LongHolder()
        val audioSize = LongHolder()
        val picSize = LongHolder()
        val stickerSize = LongHolder()
        val videoSize = LongHolder()
        val docSize = LongHolder()
        val noteSize = LongHolder()
        val gifCount = ByteCounter()
        val docCount = ByteCounter()
        val picCount = ByteCounter()
        val stickerCount = ByteCounter()
        val videoCount = ByteCounter()
        val audioCount = ByteCounter()
        val noteCount = ByteCounter()

        // As in queryGBMedia, the totals are filled by the task and read only in the completion
        // handler below.
        viewModelScope.launch(Dispatchers.Default) {
            whatsAppMediaQueryTask(
                database,
                images,
                audio,
                gif,
                video,
                sticker,
                document,
                notes,
                this@QueryIosVM,
                context,
                backupFilePath,
                picSize,
                picCount,
                audioSize,
                audioCount,
                gifSize,
                gifCount,
                videoSize,
                videoCount,
                stickerSize,
                stickerCount,
                docSize,
                docCount,
                noteSize,
                noteCount
            )
        }.invokeOnCompletion {
            // Counts are posted before sizes here, the reverse of queryGBMedia's order; each field
            // still gets exactly one post per query.
            this.gifCount.postValue(gifCount.count)
            this.docCount.postValue(docCount.count)
            this.picCount.postValue(picCount.count)
            this.stickerCount.postValue(stickerCount.count)
            this.videoCount.postValue(videoCount.count)
            this.audioCount.postValue(audioCount.count)
            this.noteCount.postValue(noteCount.count)
            this.gifSize.postValue(gifSize.value)
            this.audioSize.postValue(audioSize.value)
            this.picSize.postValue(picSize.value)
            this.videoSize.postValue(videoSize.value)
            this.stickerSize.postValue(stickerSize.value)
            this.docSize.postValue(docSize.value)
            this.noteSize.postValue(noteSize.value)
            val map = HashMap<String, Long>()
            map["gif"] = gifSize.value
            map["audio"] = audioSize.value
            map["pic"] = picSize.value
            map["video"] = videoSize.value
            map["sti"] = stickerSize.value
            map["doc"] = docSize.value
            map["note"] = noteSize.value
            typeSizes.postValue(map)
            LogReporter.submitIosLog(
                "query db message_media attach finish"
                        + " gif==" + gifSize.value
                        + " audio==" + audioSize.value
                        + " pic==" + picSize.value
                        + " video==" + videoSize.value
                        + " sti==" + stickerSize.value
                        + " doc==" + docSize.value
                        + " note==" + noteSize.value
            )
        }
    }

    /**
     * Only five holders are made, none for stickers or notes, and no completion handler is
     * attached. What gets posted depends entirely on what messagesQueryTask does with these
     * holders and this view model.
     */
    private fun queryMessages(database: SQLiteDatabase) {
        val gifSize = LongHolder()
        val docSize = LongHolder()
        val picSize = LongHolder()
        val audioSize = LongHolder()
        val videoSize = LongHolder()
        viewModelScope.launch(Dispatchers.Default) {
            messagesQueryTask(database, docSize, this@QueryIosVM, gifSize, audioSize, picSize, videoSize)
        }
    }

    /**
     * Uses the IO dispatcher because it reads file lengths, deletes cache files and queries free
     * space.
     */
    fun checkFreeSize(context: Context, attachSize: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val app = AppPrefs.lazyInstance.getTransferApp(context)
            val db = when {
                app == MessengerApp.WhatsApp.getKey() -> {
                    // File.length returns 0 for a missing file, so a missing database adds only
                    // the fixed amount below.
                    File(AppConfig.waIosDbDir, "msgstore.db").length()
                }

                app == MessengerApp.WABusiness.getKey() -> {
                    File(AppConfig.waBusinessIosDbDir, "msgstore.db").length()
                }

                app == MessengerApp.GBWhatsApp.getKey() -> {
                    File(AppConfig.gbIosDbDir, "msgstore.db").length()
                }

                else -> {
                    File(AppConfig.waIosDbDir, "msgstore.db").length()
                }
            }
            LogReporter.submitIosLog(
                "attach : ${
                    FormatUtils2.formatSizeBinary(attachSize)
                }" + "  db: ${FormatUtils2.formatSizeBinary(db)}"
            )
            // The database size is counted twice and a fixed 300,000,000 bytes is added. For
            // example, attachments of 1,000,000,000 bytes and a 50,000,000-byte database give
            // 1,400,000,000.
            val totalSize = attachSize + db * 2 + 300000000L
            LogReporter.submitIosLog(
                "start check size need: " +
                        FormatUtils2.formatSizeBinary(totalSize)
            )
            // The caches are cleared before free space is read, so the reading includes any space
            // the clearing freed.
            CacheCleaner.clearIosTemp(null)
            CacheCleaner.clearIosLogs(null)
            CacheCleaner.clearIosCache()
            LogReporter.submitIosLog("clean ios cache end")
            val freeSize = FreeSpaceChecker.getFreeSpace(context)
            // The comparison is strict, so free space exactly equal to the total counts as enough.
            if (totalSize > freeSize) {
                // A non-zero value is the full estimated total, not the shortfall; only the log
                // line reports the difference.
                requiredSize.postValue(totalSize)
                LogReporter.submitIosLog(
                    "size not enough : " +
                            FormatUtils2.formatSizeBinary(totalSize - freeSize)
                )
            } else {
                // Zero tells observers the space is sufficient.
                requiredSize.postValue(0L)
                LogReporter.submitIosLog(
                    "size enough : " +
                            FormatUtils2.formatSizeBinary(freeSize)
                )
            }
        }
    }
}
