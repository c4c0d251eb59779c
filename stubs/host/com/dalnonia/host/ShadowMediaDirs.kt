// Stand-in for the phone's shared storage volumes: Robolectric reports no app media folder
// (Context.getExternalMediaDirs() is empty), where a phone reports
// <shared storage>/Android/media/<package>. This gives the app that folder.
package com.dalnonia.host

import android.os.Environment
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import java.io.File

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class ShadowMediaDirs : ShadowContextImpl() {
    @Implementation
    protected fun getExternalMediaDirs(): Array<File> {
        val dir = File(Environment.getExternalStorageDirectory(), "Android/media/" + RuntimeEnvironment.getApplication().packageName)
        dir.mkdirs()
        return arrayOf(dir)
    }
}
