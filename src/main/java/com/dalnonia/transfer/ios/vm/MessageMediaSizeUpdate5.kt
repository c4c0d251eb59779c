package com.dalnonia.transfer.ios.vm

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

/**
 * Adds fileSize and one file to the holders passed in, but only when the media file exists. The
 * totals are posted to stickerSize.
 */
suspend fun CoroutineScope.messageMediaSizeUpdate5(
    context: Context,
    filePath: String,
    iosDirectoryPath: String,
    thumbimageSize: LongHolder,
    fileSize: Long,
    vm: QueryIosVM,
    thumbimageNumber: ByteCounter,
){
    if (WhatsAppStorageHelper
            .mediaFileExists(context, filePath, iosDirectoryPath)
    ) {

        thumbimageSize.value = thumbimageSize.value + fileSize
        // Posts the running total. For example, 300 plus a 50-byte file posts 350.
        vm.stickerSize.postValue(thumbimageSize.value)
        thumbimageNumber.value = thumbimageNumber.value + 1
    }

}
