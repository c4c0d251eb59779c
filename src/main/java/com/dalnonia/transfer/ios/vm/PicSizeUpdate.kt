/*
 * Adds a media file's size to the shared jpgSize total, posts it to vm.picSize and counts the
 * file, but only when it exists.
 */
package com.dalnonia.transfer.ios.vm

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

suspend fun CoroutineScope.picSizeUpdate(
    context: Context,
    filePath: String,
    iosDirectoryPath: String,
    jpgSize: LongHolder,
    fileSize: Long,
    vm: QueryIosVM,
    jpgCount: ByteCounter,
){
    if (WhatsAppStorageHelper.mediaFileExists(context, filePath, iosDirectoryPath)) {

        // The holder keeps the running total across calls.
        jpgSize.value = jpgSize.value + fileSize

        vm.picSize.postValue(jpgSize.value)
        jpgCount.value = jpgCount.value + 1

    }

}
