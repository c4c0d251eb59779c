// Stand-in for the vendor's native library libIos2Android behind
// com.dalnonia.icarefone.common.jni.BackupHandle: backup of the iPhone (see IPhone for the folder
// that is the iPhone) and its backup password.
//
// TsUsbBackup copies the messenger's domains of the iPhone into <path>/<UDID> in the iTunes
// layout, reporting 0 to 100; on iOS 16.1 and later (and 15.7.1) the iPhone first asks for its
// passcode, which this iPhone accepts at once: 200.0 is reported before the progress.
// Codes: TsUsbBackup 0 done, 0x40000028 the messenger has no data on the iPhone, -3 the iPhone's
// backups are password-protected, -1 not connected. IsNeedBackupPwd 1 / 0, -1 not connected.
// TsRemoveBackupPwd 0 removed (or there was none), -2 wrong password, -1 not connected.
package com.dalnonia.host

import com.dalnonia.icarefone.common.jni.BackupHandle
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = BackupHandle::class, isInAndroidSdk = false)
class ShadowBackupHandle {

    @Implementation
    fun Ios2AndLogCreater(path: String?): Int {
        IPhone.logFile = path
        IPhone.log("ios log opened")
        return 0
    }

    @Implementation
    fun IsNeedBackupPwd(): Int {
        if (!IPhone.connected) return -1
        return if (IPhone.property("backupPassword") != null) 1 else 0
    }

    @Implementation
    fun TsGetProductVersion(): String? = if (IPhone.connected) IPhone.version else null

    @Implementation
    fun TsRemoveBackupPwd(path: String?, password: String?, callback: BackupHandle.BackupCallback?): Int {
        if (!IPhone.connected) return -1
        val current = IPhone.property("backupPassword") ?: return 0
        // The iPhone asks for its passcode before it changes the backup password.
        callback?.onProgress(0.0)
        if (password != current) {
            IPhone.log("remove backup password: wrong password")
            return -2
        }
        IPhone.setProperty("backupPassword", null)
        path?.let { File(it).mkdirs() }
        IPhone.log("remove backup password: done")
        return 0
    }

    @Implementation
    fun TsUsbBackup(path: String?, backup_mode: Int, callback: BackupHandle.BackupCallback?): Int {
        if (!IPhone.connected || path == null) return -1
        if (IPhone.property("backupPassword") != null) return -3
        if (asksPasscode(IPhone.version)) callback?.onProgress(200.0)
        val bundle = IPhone.bundle(backup_mode)
        val files = IPhone.files { it == "AppDomain-$bundle" || it == "AppDomainGroup-group.$bundle.shared" }
        if (files.isEmpty()) return NO_APP_DATA
        val backup = File(path, IPhone.udid!!)
        backup.deleteRecursively()
        callback?.onProgress(0.0)
        IPhone.writeBackup(backup, files) { done, total -> callback?.onProgress(done * 100.0 / total) }
        IPhone.log("backup $bundle to ${backup.absolutePath}: ${files.size} files")
        return 0
    }

    /** iOS 16.1 and later, and 15.7.1, ask for the passcode before a backup. */
    private fun asksPasscode(version: String?): Boolean {
        val parts = (version ?: return false).split(".").map { it.toIntOrNull() ?: 0 }
        val major = parts.getOrElse(0) { 0 }
        val minor = parts.getOrElse(1) { 0 }
        return major > 16 || (major == 16 && minor >= 1) || version == "15.7.1"
    }

    companion object {
        const val NO_APP_DATA = 0x40000028
    }
}
