// Stand-in for the phone's storage volumes as StorageManager reports their space (API 26+):
// Robolectric knows no volumes, so getUuidForPath fails for every path. Here every path of the app
// lies on the phone's one internal volume (StorageManager.UUID_DEFAULT), whose allocatable space is
// the space this machine has left in the app's files folder; allocateBytes succeeds when that much
// is free and throws IOException as the system does when it is not. The rest is Robolectric's
// ShadowStorageManager.
package com.dalnonia.host

import android.os.storage.StorageManager
import java.io.File
import java.io.IOException
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager

@Implements(value = StorageManager::class, isInAndroidSdk = false)
class ShadowStorageSpace : ShadowStorageManager() {

    @Implementation
    fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT

    @Implementation
    fun getAllocatableBytes(storageUuid: UUID): Long = RuntimeEnvironment.getApplication().filesDir.usableSpace

    @Implementation
    fun allocateBytes(storageUuid: UUID, bytes: Long) {
        if (bytes > getAllocatableBytes(storageUuid)) throw IOException("not enough space for $bytes bytes")
    }
}
