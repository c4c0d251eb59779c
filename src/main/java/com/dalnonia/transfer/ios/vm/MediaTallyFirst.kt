package com.dalnonia.transfer.ios.vm

import android.content.Context
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

fun MediaTallyFirst(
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
        // Case-sensitive match: paths containing search are checked against dirParam, all others
        // against prefix.
        filePath.contains(search, false) -> WhatsAppStorageHelper.mediaFileExists(context, filePath, dirParam)
        else -> WhatsAppStorageHelper.mediaFileExists(context, filePath, prefix)
    }

    // A missing file leaves total and count unchanged.
    if (exists) {
        total.value += step
        unit.audioSize.postValue(total.value)
        ++wrap.count
    }
}
