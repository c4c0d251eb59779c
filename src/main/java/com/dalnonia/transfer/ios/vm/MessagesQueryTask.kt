package com.dalnonia.transfer.ios.vm

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import unnamed.LogReporter
import unnamed.LongHolder

/**
 * Totals of a database in the older layout, whose media rows are in the messages table itself:
 * media_wa_type 1 picture, 2 audio, 3 video, 9 document, 13 gif (0 is a text message), each with
 * its media_size. This layout keeps no sticker or voice-note type, so those totals are 0. Posts
 * the text count, each type's size and, last, the type-size map.
 */
suspend fun CoroutineScope.messagesQueryTask(
    db: SQLiteDatabase,
    docSize: LongHolder,
    vm: QueryIosVM,
    gifSize: LongHolder,
    audioSize: LongHolder,
    picSize: LongHolder,
    videoSize: LongHolder,
) {
    var cursor: Cursor? = null
    try {
        cursor = db.rawQuery("select media_wa_type, media_size from messages", null)
        var textCount = 0
        while (cursor.moveToNext()) {
            if (cursor.isNull(0)) continue
            val size = if (cursor.isNull(1)) 0L else cursor.getLong(1)
            when (cursor.getInt(0)) {
                0 -> textCount++
                1 -> picSize.value += size
                2 -> audioSize.value += size
                3 -> videoSize.value += size
                9 -> docSize.value += size
                13 -> gifSize.value += size
            }
        }
        vm.messageCount.postValue(textCount)
        vm.picSize.postValue(picSize.value)
        vm.audioSize.postValue(audioSize.value)
        vm.videoSize.postValue(videoSize.value)
        vm.docSize.postValue(docSize.value)
        vm.gifSize.postValue(gifSize.value)
        vm.stickerSize.postValue(0L)
        vm.noteSize.postValue(0L)
        val map = HashMap<String, Long>()
        map["gif"] = gifSize.value
        map["audio"] = audioSize.value
        map["pic"] = picSize.value
        map["video"] = videoSize.value
        map["sti"] = 0L
        map["doc"] = docSize.value
        map["note"] = 0L
        vm.typeSizes.postValue(map)
        LogReporter.submitIosLog("query db messages finish text==$textCount")
    } catch (e: Exception) {
        e.printStackTrace()
        vm.typeSizes.postValue(null)
        LogReporter.submitIosLog("query db messages Exception: " + e.message)
    } finally {
        cursor?.close()
        db.close()
    }
}
