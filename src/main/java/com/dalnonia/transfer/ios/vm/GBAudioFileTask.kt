package com.dalnonia.transfer.ios.vm

import android.content.Context
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

fun gbAudioFileTask(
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
        // Case-sensitive match: paths containing matchKey are checked against gbDir, all others
        // against wpDir.
        filePath.contains(matchKey, false) -> WhatsAppStorageHelper.mediaFileExists(context, filePath, gbDir)
        else -> WhatsAppStorageHelper.mediaFileExists(context, filePath, wpDir)
    }

    // A missing file leaves total and count unchanged.
    // Tasks of one category run at once on the IO pool, so their adds take turns.
    if (exists) synchronized(total) {
        total.value += size
        vm.audioSize.postValue(total.value)
        ++count.count
    }
}
