/*
 * Adds a media file's size to the shared gifSize total, posts the new total to vm.gifSize and
 * counts the file, but only if it exists.
 */
package com.dalnonia.transfer.ios.vm

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

suspend fun CoroutineScope.gifSizeUpdate(
    context: Context,
    filePath: String,
    iosDirectoryPath: String,
    gifSize: LongHolder,
    fileSize: Long,
    vm: QueryIosVM,
    gifCount: ByteCounter,
){
    if (WhatsAppStorageHelper
            .mediaFileExists(context, filePath, iosDirectoryPath)
    ) {

        gifSize.value = gifSize.value + fileSize
        vm.gifSize.postValue(gifSize.value)
        // gifCount counts only files that passed the existence check.
        gifCount.value = gifCount.value + 1
    }

}
