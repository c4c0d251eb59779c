package com.dalnonia.transfer.ios.vm

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import kotlinx.coroutines.CoroutineScope
import unnamed.ByteCounter
import unnamed.LogReporter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

/**
 * WhatsApp and WA Business counterpart of messageGbMediaQuery: scans message_media once, keeps the
 * first row of each file_hash and tallies the file under the first media folder its path contains,
 * when the file is found under the backup's media folder. The files are checked one after another,
 * so no two checks add to a total at the same time; the totals are final when this returns.
 */
suspend fun CoroutineScope.whatsAppMediaQueryTask(
    db: SQLiteDatabase,
    imagesFolder: String,
    audioFolder: String,
    gifFolder: String,
    videoFolder: String,
    stickerFolder: String,
    documentFolder: String,
    notesFolder: String,
    vm: QueryIosVM,
    context: Context,
    mediaPath: String?,
    picSize: LongHolder,
    picCount: ByteCounter,
    audioSize: LongHolder,
    audioCount: ByteCounter,
    gifSize: LongHolder,
    gifCount: ByteCounter,
    videoSize: LongHolder,
    videoCount: ByteCounter,
    stickerSize: LongHolder,
    stickerCount: ByteCounter,
    docSize: LongHolder,
    docCount: ByteCounter,
    noteSize: LongHolder,
    noteCount: ByteCounter,
) {
    val mediaDir = mediaPath ?: ""
    var openCursor: Cursor? = null
    try {
        val cursor: Cursor = db.rawQuery("select * from message_media", null)
        openCursor = cursor
        val seen = HashSet<String>()
        while (cursor.moveToNext()) {
            val filePath: String? = cursor.getString(cursor.getColumnIndex("file_path"))
            val fileSize: Long = cursor.getLong(cursor.getColumnIndex("file_size"))
            val hash: String? = cursor.getString(cursor.getColumnIndex("file_hash"))
            if (TextUtils.isEmpty(filePath) || hash == null || !seen.add(hash)) {
                continue
            }
            val path = filePath!!
            when {
                path.contains(imagesFolder) ->
                    picSizeUpdate(context, path, mediaDir, picSize, fileSize, vm, picCount)
                path.contains(audioFolder) ->
                    audioSizeUpdate(context, path, mediaDir, audioSize, fileSize, vm, audioCount)
                path.contains(gifFolder) ->
                    gifSizeUpdate(context, path, mediaDir, gifSize, fileSize, vm, gifCount)
                path.contains(videoFolder) ->
                    videoSizeUpdate(context, path, mediaDir, videoSize, fileSize, vm, videoCount)
                path.contains(stickerFolder) ->
                    stickerSizeUpdate(context, path, mediaDir, stickerSize, fileSize, vm, stickerCount)
                path.contains(documentFolder) ->
                    docSizeUpdate(context, path, mediaDir, docSize, fileSize, vm, docCount)
                path.contains(notesFolder) -> {
                    if (WhatsAppStorageHelper.mediaFileExists(context, path, mediaDir)) {
                        noteSize.value = noteSize.value + fileSize
                        vm.noteSize.postValue(noteSize.value)
                        noteCount.count = noteCount.count + 1
                    }
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        vm.typeSizes.postValue(null)
        LogReporter.submitIosLog("query db message_media Exception: " + e.message)
    } finally {
        openCursor?.close()
        db.close()
    }
}
