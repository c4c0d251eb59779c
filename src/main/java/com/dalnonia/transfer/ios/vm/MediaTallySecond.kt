package com.dalnonia.transfer.ios.vm

import android.content.Context
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

fun MediaTallySecond(
    filePath: String,
    search: String,
    context: Context,
    dirParam: String,
    prefix: String,
    total: LongHolder,
    step: Long,
    unit: QueryIosVM,
    wrap: ByteCounter,
) {
    val exists = when {
        filePath.contains(search, false) -> WhatsAppStorageHelper.mediaFileExists(context, filePath, dirParam)
        else -> WhatsAppStorageHelper.mediaFileExists(context, filePath, prefix)
    }

    if (exists) {
        // Running sum across calls: a total of 100 with a step of 40 posts 140 to gifSize.
        total.value += step
        unit.gifSize.postValue(total.value)
        // Counts only files that were found.
        ++wrap.count
    }
}
