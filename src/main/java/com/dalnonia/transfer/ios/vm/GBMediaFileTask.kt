package com.dalnonia.transfer.ios.vm

import android.content.Context
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

/**
 * Adds the file's size to the picture totals when the media file is found
 * in the folder chosen by [matchKey].
 */
fun gbMediaFileTask(
    waPath: String,
    matchKey: String,
    context: Context,
    gbDir: String,
    wpDir: String,
    picSize: LongHolder,
    size: Long,
    queryIosVM: QueryIosVM,
    picCount: ByteCounter
) {
    val exists: Boolean
    // Paths containing matchKey are looked up under gbDir, all others under wpDir.
    if (waPath.contains(matchKey)) {
        exists = WhatsAppStorageHelper.mediaFileExists(context, waPath, gbDir)
    } else {
        exists = WhatsAppStorageHelper.mediaFileExists(context, waPath, wpDir)
    }
    // Tasks of one category run at once on the IO pool, so their adds take turns.
    if (exists) synchronized(picSize) {
        // Every match adds to the picture totals, and the running size is posted after each one.
        picSize.value += size
        queryIosVM.picSize.postValue(picSize.value)
        picCount.count += 1
    }
}
