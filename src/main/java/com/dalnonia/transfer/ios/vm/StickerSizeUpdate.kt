/*
 * Adds a media file's size to the shared stickerSize total, posts the new total to vm.stickerSize
 * and counts the file, but only when it exists under iosDirectoryPath.
 */
package com.dalnonia.transfer.ios.vm

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

suspend fun CoroutineScope.stickerSizeUpdate(
    context: Context,
    filePath: String,
    iosDirectoryPath: String,
    stickerSize: LongHolder,
    fileSize: Long,
    vm: QueryIosVM,
    stickerCount: ByteCounter,
){
    if (WhatsAppStorageHelper
            .mediaFileExists(context, filePath, iosDirectoryPath)
    ) {

        stickerSize.value = stickerSize.value + fileSize
        vm.stickerSize.postValue(stickerSize.value)
        // stickerCount counts only files that were found on disk.
        stickerCount.value = stickerCount.value + 1
    }

}
