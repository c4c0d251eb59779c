package com.dalnonia.transfer.ios.vm

import android.content.Context
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

fun gbGifFileTask(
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
    val exists = when {
        filePath.contains(matchKey, false) -> WhatsAppStorageHelper.mediaFileExists(context, filePath, gbDir)
        else -> WhatsAppStorageHelper.mediaFileExists(context, filePath, wpDir)
    }

    // Tasks of one category run at once on the IO pool, so their adds take turns.
    if (exists) synchronized(total) {
        // Running sum across calls: a total of 100 with a size of 40 posts 140 to gifSize.
        total.value += size
        vm.gifSize.postValue(total.value)
        // Counts only files that were found.
        ++count.count
    }
}
