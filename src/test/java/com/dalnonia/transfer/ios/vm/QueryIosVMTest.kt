package com.dalnonia.transfer.ios.vm

import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.os.Looper
import androidx.lifecycle.LiveData
import com.dalnonia.host.ChatDatabases
import com.dalnonia.transfer.common.model.BackupFile
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.MessengerApp

/** How the data screen counts a decrypted backup's messages and media. */
@RunWith(RobolectricTestRunner::class)
class QueryIosVMTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val media = File(Environment.getExternalStorageDirectory(), "Android/media")
    private val types = listOf("Images", "Audio", "Animated Gifs", "Video", "Stickers", "Documents", "Voice Notes")

    /** A decrypted backup of [messenger] whose media rows are [rows] (path, size, hash). */
    private fun decrypted(messenger: MessengerApp, dbDir: String, rows: List<Triple<String, Long, String>>): QueryIosVM {
        File(AppConfig.appFilesDir!!).deleteRecursively()
        System.setProperty("transfer.storage", Environment.getExternalStorageDirectory().path)
        AppPrefs.lazyInstance.saveTransferApp(app, messenger)
        AppPrefs.lazyInstance.saveBackupFile(app, BackupFile().apply {
            attachmentPath = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia/document/" +
                "primary%3AAndroid%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia"
        })
        ChatDatabases.createMsgStore(File(dbDir, "msgstore.db")).apply {
            rows.forEachIndexed { i, (path, size, hash) ->
                execSQL("INSERT INTO message VALUES (?, 1, 0, 0, 1, NULL)", arrayOf(i + 1))
                execSQL("INSERT INTO message_media VALUES (?, 1, ?, ?, ?, NULL)", arrayOf(i + 1, path, size, hash))
            }
            close()
        }
        return QueryIosVM(app).apply { queryDB(app) }
    }

    private fun <T> await(live: LiveData<T>): T {
        val end = System.currentTimeMillis() + 10_000
        while (live.value == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return live.value!!
    }

    private fun QueryIosVM.counts() = listOf(picCount, audioCount, gifCount, videoCount, stickerCount, docCount, noteCount).map { it.value }

    @Test
    fun eachWhatsAppFileThatIsThereCountsOnceUnderItsType() {
        val rows = types.mapIndexed { i, type -> Triple("Media/WhatsApp $type/f$i", 100L * (i + 1), "h$i") }
        rows.forEach { File(media, "com.whatsapp/WhatsApp/${it.first}").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(3)) }
        // The same file again (same hash), and a file no longer on the phone.
        val vm = decrypted(MessengerApp.WhatsApp, AppConfig.waIosDbDir,
            rows + Triple("Media/WhatsApp Images/copy", 100L, "h0") + Triple("Media/WhatsApp Images/gone", 5L, "h9"))
        val sizes = await(vm.typeSizes)
        assertEquals(listOf(1, 1, 1, 1, 1, 1, 1), vm.counts())
        assertEquals(mapOf("pic" to 100L, "audio" to 200L, "gif" to 300L, "video" to 400L, "sti" to 500L, "doc" to 600L, "note" to 700L), sizes)
        assertEquals(0, vm.messageCount.value)
    }

    @Test
    fun aBackupWithOneMediaFileCountsIt() {
        File(media, "com.whatsapp/WhatsApp/Media/WhatsApp Images/one").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(3))
        val vm = decrypted(MessengerApp.WhatsApp, AppConfig.waIosDbDir, listOf(Triple("Media/WhatsApp Images/one", 100L, "h")))
        assertEquals(100L, await(vm.typeSizes)["pic"])
        assertEquals(1, vm.picCount.value)
    }

    @Test
    fun eachGbFileCountsUnderItsOwnType() {
        val rows = types.mapIndexed { i, type -> Triple("Media/GBWhatsApp $type/f$i", 100L * (i + 1), "h$i") }
        rows.forEach { File(media, "com.gbwhatsapp/GBWhatsApp/${it.first}").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(3)) }
        val vm = decrypted(MessengerApp.GBWhatsApp, AppConfig.gbIosDbDir, rows)
        val sizes = await(vm.typeSizes)
        assertEquals(listOf(1, 1, 1, 1, 1, 1, 1), vm.counts())
        assertEquals(mapOf("pic" to 100L, "audio" to 200L, "gif" to 300L, "video" to 400L, "sti" to 500L, "doc" to 600L, "note" to 700L), sizes)
        assertEquals(listOf(100L, 200L, 300L, 400L, 500L, 600L, 700L),
            listOf(vm.picSize, vm.audioSize, vm.gifSize, vm.videoSize, vm.stickerSize, vm.docSize, vm.noteSize).map { it.value })
    }

    @Test
    fun aBackupOfTheOlderLayoutIsCountedFromItsMessages() {
        File(AppConfig.appFilesDir!!).deleteRecursively()
        AppPrefs.lazyInstance.saveTransferApp(app, MessengerApp.WhatsApp)
        File(AppConfig.waIosDbDir).mkdirs()
        SQLiteDatabase.openOrCreateDatabase(File(AppConfig.waIosDbDir, "msgstore.db"), null).apply {
            execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, key_remote_jid TEXT, data TEXT, media_wa_type INTEGER, media_size INTEGER)")
            listOf(0 to 0L, 0 to 0L, 0 to 0L, 1 to 10L, 1 to 20L, 2 to 30L, 3 to 40L, 9 to 50L, 13 to 60L)
                .forEach { (type, size) -> execSQL("INSERT INTO messages (media_wa_type, media_size) VALUES (?, ?)", arrayOf(type, size)) }
            close()
        }
        val vm = QueryIosVM(app).apply { queryDB(app) }
        assertEquals(mapOf("pic" to 30L, "audio" to 30L, "video" to 40L, "doc" to 50L, "gif" to 60L, "sti" to 0L, "note" to 0L), await(vm.typeSizes))
        assertEquals(3, vm.messageCount.value)
    }
}
