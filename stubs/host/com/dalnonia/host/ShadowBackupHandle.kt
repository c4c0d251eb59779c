// Stand-in for the vendor's native library Ios2Android behind
// com.dalnonia.icarefone.common.jni.BackupHandle: the iPhone's backups, backup password and
// version. The iPhone is the folder of IPhoneStandIn (system property transfer.iphone) and must be
// added to the USB layer (ShadowConnectLoader.TsUsbAddDevice).
//
// - IsNeedBackupPwd: 1 when device.properties names a backup password, 0 when not, -1 without an
//   iPhone.
// - TsRemoveBackupPwd(dir, password, cb): with the right password the iPhone asks for its passcode
//   (cb is called once), then its backups are no longer encrypted: 0. A wrong password gives -3,
//   no iPhone -1.
// - TsUsbBackup(dir, mode, cb): backs the messenger's domains (0 WhatsApp, 1 WhatsApp Business) up
//   into <dir>/<udid> in the backup layout of IosBackupLayout, reporting 0-100 to cb; on iOS 16.1
//   and later (and 15.7.1) the iPhone first asks for its passcode, reported as 200. Codes: 0 done,
//   -1 no iPhone, -2 the backups are still encrypted, -105 not enough space in dir, 0x40000028 the
//   messenger has no data on the iPhone.
package com.dalnonia.host

import com.dalnonia.icarefone.common.jni.BackupHandle
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = BackupHandle::class, isInAndroidSdk = false)
class ShadowBackupHandle {

    @Implementation
    fun Ios2AndLogCreater(path: String?): Int = NativeLog.open(path)

    @Implementation
    fun IsNeedBackupPwd(): Int {
        IPhoneStandIn.connected() ?: return -1
        return if (IPhoneStandIn.backupPassword().isEmpty()) 0 else 1
    }

    @Implementation
    fun TsGetProductVersion(): String? = if (IPhoneStandIn.connected() != null) IPhoneStandIn.version() else null

    @Implementation
    fun TsRemoveBackupPwd(work_path: String?, password: String?, callback: BackupHandle.BackupCallback?): Int {
        IPhoneStandIn.connected() ?: return -1
        val current = IPhoneStandIn.backupPassword()
        if (current.isEmpty()) return 0
        if (password != current) {
            NativeLog.write("remove backup password: wrong password")
            return WRONG_PASSWORD
        }
        work_path?.let { File(it).mkdirs() }
        // The iPhone asks for its passcode before it lets the password go.
        callback?.onProgress(0.0)
        IPhoneStandIn.setBackupPassword("")
        NativeLog.write("remove backup password: removed")
        return 0
    }

    @Implementation
    fun TsUsbBackup(backup_path: String?, backup_mode: Int, callback: BackupHandle.BackupCallback?): Int {
        val iphone = IPhoneStandIn.connected() ?: return -1
        val udid = IPhoneStandIn.udid() ?: return -1
        if (IPhoneStandIn.backupPassword().isNotEmpty()) return ENCRYPTED
        val domains = IPhoneStandIn.appDomains(iphone, backup_mode)
        if (domains.isEmpty()) return NO_APP_DATA
        val dir = File(backup_path ?: return -1)
        dir.mkdirs()
        val needed = domains.sumOf { d -> File(iphone, d).walkTopDown().filter { it.isFile }.sumOf { it.length() } }
        if (dir.usableSpace in 1 until needed) return NO_SPACE
        if (asksPasscode(IPhoneStandIn.version())) {
            callback?.onProgress(200.0)
        }
        val backup = File(dir, udid)
        backup.deleteRecursively()
        callback?.onProgress(0.0)
        IosBackupLayout.writeBackup(iphone, domains, backup) { done, total ->
            callback?.onProgress(done * 100.0 / total)
        }
        NativeLog.write("backup ${domains.joinToString()} into $backup")
        return 0
    }

    /** iOS 16.1 and later, and 15.7.1, ask for the passcode before a backup. */
    private fun asksPasscode(version: String?): Boolean {
        if (version == null) return false
        if (version == "15.7.1") return true
        val parts = version.split(".").map { it.toIntOrNull() ?: 0 }
        val major = parts.getOrElse(0) { 0 }
        val minor = parts.getOrElse(1) { 0 }
        return major > 16 || (major == 16 && minor >= 1)
    }

    companion object {
        const val WRONG_PASSWORD = -3
        const val ENCRYPTED = -2
        const val NO_SPACE = -105
        const val NO_APP_DATA = 0x40000028
    }
}
