// Stand-in for the vendor's native libraries libTSusbmuxd and libAndroid2Ios behind
// com.dalnonia.icarefone.common.jni.ConnectLoader: the iPhone over USB (see IPhone for the folder
// that is the iPhone). Pairing writes the lockdown record the app waits for; the restore copies a
// backup folder onto the iPhone while GetProgress advances.
//
// Codes: TsUsbAddDevice 1 added, -1 usbmuxd not started, -2 no iPhone on the cable.
// TsDeviceAppExist 1 installed, 268435492 not installed, 268435457 not connected.
// TsDeviceRestoreAppdata 0 done, 536870928 messenger not installed, 268435457 not connected.
// TsUsbRestore 0 done, -211 Find My iPhone is on, -1 no backup for this iPhone, -2 a file of the
// backup is missing, 268435457 not connected.
package com.dalnonia.host

import com.dalnonia.icarefone.common.jni.ConnectLoader
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = ConnectLoader::class, isInAndroidSdk = false)
class ShadowConnectLoader {

    @Implementation
    fun And2IosLogCreater(path: String?): Int {
        IPhone.logFile = path
        IPhone.log("log opened")
        return 0
    }

    @Implementation
    fun And2IosLogDiposer(): Int {
        IPhone.log("log closed")
        return 0
    }

    @Implementation
    fun GetProgress(): Double = IPhone.progress

    @Implementation
    fun TsDeviceAppExist(backup_mode: Int): Int {
        val code = when {
            !IPhone.connected -> NOT_CONNECTED
            IPhone.isInstalled(backup_mode) -> 1
            else -> NOT_INSTALLED
        }
        IPhone.log("app exist ${IPhone.bundle(backup_mode)}: $code")
        return code
    }

    /**
     * Completes the backup in source_path for a restore: the iPhone's own settings (HomeDomain)
     * are added to it, as a restore of app data needs them.
     */
    @Implementation
    fun TsDeviceRestoreAppdata(source_path: String?, target_path: String?, temp_path: String?, backup_mode: Int): Int {
        if (!IPhone.connected) return NOT_CONNECTED
        if (!IPhone.isInstalled(backup_mode)) return APPDATA_NOT_INSTALLED
        val backup = File(source_path ?: return -1)
        IPhone.writeBackup(backup, IPhone.files { it == "HomeDomain" }) { _, _ -> }
        IPhone.log("restore appdata $source_path as $target_path")
        return 0
    }

    @Implementation
    fun TsGetDeviceUdid(): String? = if (IPhone.connected) IPhone.udid else null

    /** Adds the iPhone on the cable; pairing ("Trust") writes its record in the lockdown folder. */
    @Implementation
    fun TsUsbAddDevice(nDeviceId: Int): Int {
        val work = IPhone.workDir ?: return -1
        if (!IPhone.attached) return -2
        val udid = IPhone.udid!!
        val lockdown = File(work, "lockdown")
        lockdown.mkdirs()
        File(lockdown, "$udid.plist").writeText("DeviceID=$udid\nProductVersion=${IPhone.version}\n")
        IPhone.added = true
        IPhone.log("add device $nDeviceId: $udid")
        return 1
    }

    @Implementation
    fun TsUsbExit(): Int {
        IPhone.added = false
        IPhone.workDir = null
        return 0
    }

    @Implementation
    fun TsUsbInit(path: String?): Int {
        if (path == null) return -1
        File(path, "lockdown").mkdirs()
        IPhone.workDir = path
        return 0
    }

    @Implementation
    fun TsUsbRemoveDevice(): Int {
        IPhone.added = false
        return 0
    }

    /** Restores <udid>'s backup inside the given folder onto the iPhone. */
    @Implementation
    fun TsUsbRestore(udid: String?): Int {
        if (!IPhone.connected) return NOT_CONNECTED
        if (IPhone.property("findMy") == "true") return -211
        val backup = File(udid ?: return -1, IPhone.udid!!)
        if (!File(backup, "Manifest.db").exists()) return -1
        IPhone.progress = 0.0
        val complete = IPhone.restore(backup) { done, total -> IPhone.progress = done * 100.0 / total }
        IPhone.progress = 100.0
        IPhone.log("restore ${backup.absolutePath}: $complete")
        return if (complete) 0 else -2
    }

    companion object {
        const val NOT_CONNECTED = 268435457
        const val NOT_INSTALLED = 268435492
        const val APPDATA_NOT_INSTALLED = 536870928
    }
}
