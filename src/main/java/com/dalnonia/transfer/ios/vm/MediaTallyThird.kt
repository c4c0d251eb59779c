package com.dalnonia.transfer.ios.vm

import android.content.Context
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

fun MediaTallyThird(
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
        total.value += step
        // postValue may be called off the main thread; if it is posted twice before delivery,
        // observers see only the latest total.
        unit.videoSize.postValue(total.value)
        ++wrap.count
    }
}
