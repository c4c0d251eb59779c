package com.dalnonia.transfer.ios.vm

import android.content.Context
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

fun gbDocFileTask(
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
        // size is added as is. The total keeps accumulating because the holder is never reset
        // here.
        total.value += size
        vm.docSize.postValue(total.value)
        ++count.count
    }
}
