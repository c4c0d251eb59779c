// Stand-in part of the shared-storage documents provider (see StorageDocumentsProvider): the
// package manager of the phone reports that provider for its authority and as a documents
// provider, as the system's external storage provider is reported on a device. Robolectric then
// creates it on first use and DocumentsContract.isDocumentUri accepts its URIs.
package com.dalnonia.host

import android.app.ApplicationPackageManager
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.provider.DocumentsContract
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowStoragePackageManager : ShadowApplicationPackageManager() {

    @Implementation
    override fun resolveContentProvider(name: String?, flags: Int): ProviderInfo? {
        return if (name == StorageDocumentsProvider.AUTHORITY) storageProvider() else super.resolveContentProvider(name, flags)
    }

    @Implementation
    override fun queryIntentContentProviders(intent: Intent?, flags: Int): List<ResolveInfo> {
        val found = super.queryIntentContentProviders(intent, flags)
        if (intent?.action != DocumentsContract.PROVIDER_INTERFACE) return found
        return found + ResolveInfo().apply { providerInfo = storageProvider() }
    }

    private fun storageProvider() = ProviderInfo().apply {
        authority = StorageDocumentsProvider.AUTHORITY
        name = StorageDocumentsProvider::class.java.name
        packageName = "com.android.externalstorage"
        exported = true
        grantUriPermissions = true
    }
}
