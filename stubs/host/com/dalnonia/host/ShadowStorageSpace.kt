// Stand-in for the phone's storage space figures (StorageManager): Robolectric's StorageManager
// knows no storage volumes, so getUuidForPath throws and the allocatable bytes are unknown. Here
// every path lies on the phone's one internal volume (StorageManager.UUID_DEFAULT). Its
// allocatable bytes are the free bytes of the file system that holds the app's files, or the
// number of bytes the system property transfer.freeBytes names (a phone that is nearly full);
// allocateBytes succeeds when that many bytes are free and throws IOException, as the system
// does, when not.
package com.dalnonia.host

import android.os.storage.StorageManager
import java.io.File
import java.io.IOException
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager

@Implements(StorageManager::class)
class ShadowStorageSpace : ShadowStorageManager() {

    @Implementation
    protected fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT

    @Implementation
    protected fun getAllocatableBytes(storageUuid: UUID): Long =
        System.getProperty(FREE_BYTES_PROPERTY)?.toLongOrNull() ?: RuntimeEnvironment.getApplication().filesDir.usableSpace

    @Implementation
    protected fun allocateBytes(storageUuid: UUID, bytes: Long) {
        if (bytes > getAllocatableBytes(storageUuid)) throw IOException("not enough space for $bytes bytes")
    }

    companion object {
        const val FREE_BYTES_PROPERTY = "transfer.freeBytes"
    }
}
