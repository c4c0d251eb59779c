package com.dalnonia.transfer.ios.vm

import android.content.Context
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

fun MediaTallyFourth(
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
        // ignoreCase is false, so a search that differs only in letter case falls through to
        // prefix.
        filePath.contains(search, false) -> WhatsAppStorageHelper.mediaFileExists(context, filePath, dirParam)
        else -> WhatsAppStorageHelper.mediaFileExists(context, filePath, prefix)
    }

    if (exists) {
        total.value += step
        unit.stickerSize.postValue(total.value)
        // The count rises with the total, once per found file.
        ++wrap.count
    }
}
