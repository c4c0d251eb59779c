package com.dalnonia.transfer.ios.vm

import android.content.Context
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

fun gbStickerFileTask(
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
        // ignoreCase is false, so a matchKey that differs only in letter case falls through to
        // wpDir.
        filePath.contains(matchKey, false) -> WhatsAppStorageHelper.mediaFileExists(context, filePath, gbDir)
        else -> WhatsAppStorageHelper.mediaFileExists(context, filePath, wpDir)
    }

    // Tasks of one category run at once on the IO pool, so their adds take turns.
    if (exists) synchronized(total) {
        total.value += size
        vm.stickerSize.postValue(total.value)
        // The count rises with the total, once per found file.
        ++count.count
    }
}
