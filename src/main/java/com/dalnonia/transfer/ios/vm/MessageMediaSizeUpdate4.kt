package com.dalnonia.transfer.ios.vm

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

/**
 * Adds fileSize to thumbimageSize and one to thumbimageNumber, but only when the media file
 * exists. The totals go to videoSize.
 */
suspend fun CoroutineScope.messageMediaSizeUpdate4(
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
        // Posts the running total. For example, 4000 plus a 600-byte file posts 4600.
        vm.videoSize.postValue(thumbimageSize.value)
        thumbimageNumber.value = thumbimageNumber.value + 1
    }

}
