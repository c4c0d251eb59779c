package com.dalnonia.transfer.ios.vm

import android.content.Context
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

fun gbNoteFileTask(
    filePath: String,
    matchKey: String,
    context: Context,
    gbDir: String,
    wpDir: String,
    total: LongHolder,
    size: Long,
    vm: QueryIosVM,
    count: ByteCounter,
) {
    // Only one lookup runs, and its base is chosen by whether filePath contains matchKey.
    val exists = when {
        filePath.contains(matchKey, false) -> WhatsAppStorageHelper.mediaFileExists(context, filePath, gbDir)
        else -> WhatsAppStorageHelper.mediaFileExists(context, filePath, wpDir)
    }

    // Nothing is posted when the file is missing.
    // Tasks of one category run at once on the IO pool, so their adds take turns.
    if (exists) synchronized(total) {
        total.value += size
        vm.noteSize.postValue(total.value)
        ++count.count
    }
}
