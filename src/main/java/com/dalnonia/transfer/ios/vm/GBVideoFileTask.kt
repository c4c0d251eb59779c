package com.dalnonia.transfer.ios.vm

import android.content.Context
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

fun gbVideoFileTask(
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
        total.value += size
        // postValue may be called off the main thread; if it is posted twice before delivery,
        // observers see only the latest total.
        vm.videoSize.postValue(total.value)
        ++count.count
    }
}
