package com.dalnonia.transfer.ios.vm

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

/**
 * Adds fileSize to videoSize and one to videoCount, but only when the media file
 * exists. The totals go to videoSize.
 */
suspend fun CoroutineScope.videoSizeUpdate(
    context: Context,
    filePath: String,
    iosDirectoryPath: String,
    videoSize: LongHolder,
    fileSize: Long,
    vm: QueryIosVM,
    videoCount: ByteCounter,
){
    if (WhatsAppStorageHelper
            .mediaFileExists(context, filePath, iosDirectoryPath)
    ) {

        videoSize.value = videoSize.value + fileSize
        // Posts the running total. For example, 4000 plus a 600-byte file posts 4600.
        vm.videoSize.postValue(videoSize.value)
        videoCount.value = videoCount.value + 1
    }

}
