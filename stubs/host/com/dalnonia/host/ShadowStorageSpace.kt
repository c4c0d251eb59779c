// Stand-in for the phone's storage volumes as StorageManager reports their space: Robolectric's
// StorageManager knows no volumes, so getUuidForPath throws where a phone answers the volume that
// holds the path. Here every path lies on the default volume, whose allocatable bytes are the free
// space of the disk under the app's external storage; allocateBytes succeeds while that much is
// free and throws as on a phone when it is not.
package com.dalnonia.host

import android.os.Environment
import android.os.storage.StorageManager
import java.io.File
import java.io.IOException
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager

@Implements(value = StorageManager::class, isInAndroidSdk = false)
class ShadowStorageSpace : ShadowStorageManager() {

    @Implementation
    protected fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT

    @Implementation
    protected fun getAllocatableBytes(storageUuid: UUID): Long = Environment.getExternalStorageDirectory().usableSpace

    @Implementation
    protected fun allocateBytes(storageUuid: UUID, bytes: Long) {
        if (bytes > getAllocatableBytes(storageUuid)) throw IOException("Failed to allocate $bytes bytes")
    }
}
