/*
 * Adds a media file's size to the shared docSize total, posts it to vm.docSize and counts the
 * file, but only when the file exists.
 */
package com.dalnonia.transfer.ios.vm

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import unnamed.ByteCounter
import unnamed.LongHolder
import unnamed.WhatsAppStorageHelper

suspend fun CoroutineScope.docSizeUpdate(
    context: Context,
    filePath: String,
    iosDirectoryPath: String,
    docSize: LongHolder,
    fileSize: Long,
    vm: QueryIosVM,
    docCount: ByteCounter,
){
    // A missing file leaves both docSize and docCount unchanged.
    if (WhatsAppStorageHelper
            .mediaFileExists(context, filePath, iosDirectoryPath)
    ) {

        docSize.value = docSize.value + fileSize
        vm.docSize.postValue(docSize.value)
        docCount.value = docCount.value + 1
    }

}
