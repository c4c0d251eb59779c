package com.dalnonia.transfer.ios.vm

import android.content.Context
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

fun MediaTallyFifth(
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
        // step is added as is. The total keeps accumulating because the holder is never reset
        // here.
        total.value += step
        unit.docSize.postValue(total.value)
        ++wrap.count
    }
}
