// Stand-in for the space questions the phone's storage service answers (StorageManager): under
// Robolectric the service knows no volumes, so getUuidForPath fails and no space is allocatable.
// Here every folder of this host is on the phone's one volume (StorageManager.UUID_DEFAULT), its
// allocatable bytes are the free space of the folder that holds the app's shared storage on this
// host, and allocateBytes fails as on a phone when more is asked for than that.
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
    protected fun getUuidForPath(path: File): UUID {
        if (!path.canonicalFile.exists()) throw IOException("no volume holds $path")
        return StorageManager.UUID_DEFAULT
    }

    @Implementation
    protected fun getAllocatableBytes(storageUuid: UUID): Long =
        if (storageUuid != StorageManager.UUID_DEFAULT) 0L
        else generateSequence(Environment.getExternalStorageDirectory()) { it.parentFile }.first { it.exists() }.usableSpace

    @Implementation
    protected fun allocateBytes(storageUuid: UUID, bytes: Long) {
        if (bytes > getAllocatableBytes(storageUuid)) throw IOException("not enough space for $bytes bytes")
    }
}
