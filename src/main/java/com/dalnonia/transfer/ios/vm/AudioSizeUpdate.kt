/*
 * Adds a media file's size to the shared silkSize total and posts it to vm.audioSize, but only if
 * the file exists.
 */
package com.dalnonia.transfer.ios.vm

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

suspend fun CoroutineScope.audioSizeUpdate(
    context: Context,
    filePath: String,
    iosDirectoryPath: String,
    silkSize: LongHolder,
    fileSize: Long,
    vm: QueryIosVM,
    silkCount: ByteCounter,
){
    if (WhatsAppStorageHelper.mediaFileExists(context, filePath, iosDirectoryPath)) {

        // For example, a total of 1000 and a fileSize of 250 give 1250, and then silkCount goes up
        // by one.
        silkSize.value = silkSize.value + fileSize

        vm.audioSize.postValue(silkSize.value)
        silkCount.value = silkCount.value + 1
    }

}
