/*
 * Reads every row of the message_media table and skips rows that have no path, no hash, or a hash
 * already seen. Each remaining row is routed by the first prefix its path contains. Each matched
 * file gets its own IO coroutine, which runs that type's task with the type's shared size holder
 * and counter. The cursor and the database are closed once the loop ends, even if it fails. Any
 * exception here posts null to vm.typeSizes and is reported through LogReporter.
 */
package com.dalnonia.transfer.ios.vm

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.LogReporter

suspend fun CoroutineScope.messageGbMediaQuery(
    db: SQLiteDatabase,
    photoImagePreffix: String,
    audioImagePreffix: String,
    gifImagePreffix: String,
    videoImagePreffix: String,
    stickerImagePreffix: String,
    docImagePreffix: String,
    locationImagePreffix: String,
    vm: QueryIosVM,
    GBPhotosNumber: String,
    context: Context,
    iosDirectoryPath: String,
    backupPath: String,
    jpgSize: LongHolder,
    jpgCount: ByteCounter,
    AudioCheckValueLabel: String,
    silkSize: LongHolder,
    silkCount: ByteCounter,
    GifCheckValueLabel: String,
    gifSize: LongHolder,
    gifCount: ByteCounter,
    VideoCheckValueLabel: String,
    thumbimageSize: LongHolder,
    thumbimageNumber: ByteCounter,
    StickerCheckValueLabel: String,
    stickerSize: LongHolder,
    stickerNumber: ByteCounter,
    DocCheckValueLabel: String,
    docSize: LongHolder,
    docNumber: ByteCounter,
    LocationCheckValueLabel: String,
    audioSize: LongHolder,
    audioNumber: ByteCounter,
) {


    try {
        val chatCursor: Cursor = db.rawQuery(
            "select * from message_media",
            null
        )

        // The set holds file_hash values, not paths. The first row with a given hash wins, and
        // later rows with that hash are skipped even if their path differs.
        val pathSet = LinkedHashSet<String>()
        try {
        while (chatCursor.moveToNext()) {

            val filePathIndex =
                chatCursor.getColumnIndex("file_path")
            val filePath: String? = chatCursor.getString(filePathIndex)
            val fileSize: Long = chatCursor.getLong(chatCursor.getColumnIndex("file_size"))
            val uniqueID: String? = chatCursor.getString(chatCursor.getColumnIndex("file_hash"))
            // Rows with an empty or null path, or a null hash, are ignored and not counted
            // anywhere.
            if (!TextUtils.isEmpty(filePath) && uniqueID != null) {
                val key = uniqueID
                // rows with an already seen hash are skipped
                if (!pathSet.contains(key)) {
                    pathSet.add(key)

                    // Prefixes are tested in this order with contains, so a path matching several
                    // goes only to the first. For example, a path holding both the photo and audio
                    // prefixes is counted as a photo.
                    if (filePath!!.contains(photoImagePreffix)) {
                        // launch runs in the caller's scope, so this function returns without
                        // waiting for the tasks, and the totals keep changing after it returns.
                        launch(Dispatchers.IO) {
                            gbMediaFileTask(filePath, GBPhotosNumber, context, iosDirectoryPath, backupPath, jpgSize, fileSize, vm, jpgCount)
                        }
                    } else if (filePath.contains(audioImagePreffix)) {
                        launch(Dispatchers.IO) {
                            gbAudioFileTask(filePath,AudioCheckValueLabel,context,iosDirectoryPath,backupPath,
                                silkSize,fileSize,vm ,silkCount)
                        }
                    } else if (filePath.contains(gifImagePreffix)) {
                        launch(Dispatchers.IO) {
                            gbGifFileTask(filePath,GifCheckValueLabel,context,iosDirectoryPath,backupPath,
                                gifSize,fileSize,vm ,gifCount)
                        }
                    } else if (filePath.contains(videoImagePreffix)) {
                        launch(Dispatchers.IO) {
                            gbVideoFileTask(filePath,VideoCheckValueLabel,context,iosDirectoryPath,backupPath,
                                thumbimageSize,fileSize,vm ,thumbimageNumber)
                        }
                    }  else if (filePath.contains(stickerImagePreffix)) {
                        launch(Dispatchers.IO) {
                            gbStickerFileTask(filePath,StickerCheckValueLabel,context,iosDirectoryPath,backupPath,
                                stickerSize,fileSize,vm ,stickerNumber)
                        }
                    } else if (filePath.contains(docImagePreffix)) {
                        launch(Dispatchers.IO) {
                            gbDocFileTask(filePath,DocCheckValueLabel,context,iosDirectoryPath,backupPath,
                                docSize,fileSize,vm ,docNumber)
                        }
                    } else{
                        // A path that matches none of the seven prefixes is dropped without
                        // starting a task.
                        if (filePath.contains(locationImagePreffix)) {
                            launch(Dispatchers.IO) {
                                // The last pair of holders passed in are the notes totals.
                                gbNoteFileTask(filePath,LocationCheckValueLabel,context,iosDirectoryPath,backupPath,
                                    audioSize,fileSize,vm ,audioNumber)
                            }
                        }
                    }
                }
            }
        }
        } finally {
        // This closes the db passed in, so the caller cannot use it afterwards. The launched tasks
        // receive only paths, not the cursor or db.
        chatCursor.close()
        db.close()
        }


    } catch (e: Exception) {
        e.printStackTrace()
        // This catches only errors from the query and the loop. Exceptions inside launched tasks
        // are not caught here, and tasks already started keep running.
        vm.typeSizes.postValue(null)
            LogReporter.submitIosLog("query db message_media Exception: " + e.message)

    }
}
