// Stand-in for the vendor's native libraries TSusbmuxd and Android2Ios behind
// com.dalnonia.icarefone.common.jni.ConnectLoader: the USB link to the iPhone and the restore of a
// backup onto it. The iPhone is the folder of IPhoneStandIn (system property transfer.iphone).
//
// - TsUsbInit(dir) starts the USB layer in dir; TsUsbAddDevice adds the iPhone when its folder is
//   there and, as the iPhone trusts this phone, writes its pairing record
//   <dir>/lockdown/<udid>.plist.
// - TsDeviceAppExist(mode) answers 1 when the messenger (0 WhatsApp, 1 WhatsApp Business) is
//   installed on the iPhone, 0 when not, 268435457 when no iPhone is added.
// - TsDeviceRestoreAppdata(backup, session, task, mode) gives the backup the four HomeDomain
//   records a restore of the app needs (the app's preference folders and files, taken from the
//   iPhone's HomeDomain folder, else written for the app).
// - TsUsbRestore(dir) restores <dir>/<udid> onto the iPhone: each app domain in the backup
//   replaces the iPhone's folder of that domain, other domains' files are written over; 0 when
//   done, -211 while Find My iPhone is on, -106 when the iPhone lacks the space, -1 without an
//   iPhone or backup, -30 when a file the backup lists is missing. GetProgress follows it.
package com.dalnonia.host

import com.dalnonia.icarefone.common.jni.ConnectLoader
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(value = ConnectLoader::class, isInAndroidSdk = false)
class ShadowConnectLoader {

    @Implementation
    fun And2IosLogCreater(path: String?): Int = NativeLog.open(path)

    @Implementation
    fun And2IosLogDiposer(): Int = NativeLog.close()

    @Implementation
    fun GetProgress(): Double = IPhoneStandIn.restoreProgress

    @Implementation
    fun TsUsbInit(path: String?): Int {
        if (path.isNullOrEmpty()) return -1
        File(path, "lockdown").mkdirs()
        IPhoneStandIn.usbWorkDir = path
        NativeLog.write("usb init $path")
        return 0
    }

    @Implementation
    fun TsUsbExit(): Int {
        IPhoneStandIn.added = false
        IPhoneStandIn.usbWorkDir = null
        return 0
    }

    @Implementation
    fun TsUsbAddDevice(nDeviceId: Int): Int {
        val workDir = IPhoneStandIn.usbWorkDir ?: return -2
        IPhoneStandIn.folder() ?: return -1
        val udid = IPhoneStandIn.udid() ?: return -1
        val record = File(File(workDir, "lockdown"), "$udid.plist")
        if (!record.exists()) {
            record.parentFile?.mkdirs()
            record.writeText(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" +
                    "<key>DeviceUDID</key><string>$udid</string>" +
                    "<key>HostID</key><string>${java.util.UUID.nameUUIDFromBytes((workDir + udid).toByteArray())}</string>" +
                    "</dict></plist>\n"
            )
        }
        IPhoneStandIn.added = true
        NativeLog.write("add device fd $nDeviceId udid $udid")
        return 1
    }

    @Implementation
    fun TsUsbRemoveDevice(): Int {
        IPhoneStandIn.added = false
        return 0
    }

    @Implementation
    fun TsGetDeviceUdid(): String? = if (IPhoneStandIn.connected() != null) IPhoneStandIn.udid() else null

    @Implementation
    fun TsDeviceAppExist(backup_mode: Int): Int {
        val iphone = IPhoneStandIn.connected() ?: return NOT_CONNECTED
        return if (IPhoneStandIn.isInstalled(iphone, backup_mode)) 1 else 0
    }

    @Implementation
    fun TsDeviceRestoreAppdata(source_path: String?, target_path: String?, temp_path: String?, backup_mode: Int): Int {
        val iphone = IPhoneStandIn.connected() ?: return NOT_CONNECTED
        if (!IPhoneStandIn.isInstalled(iphone, backup_mode)) return APP_MISSING
        val backup = File(source_path ?: return NO_BACKUP)
        if (!File(backup, IosBackupLayout.MANIFEST).isFile) return NO_BACKUP
        val bundle = IPhoneStandIn.bundle(backup_mode)
        val folders = listOf("Library", "Library/Preferences")
        val files = listOf("Library/Preferences/$bundle.plist", "Library/Preferences/group.$bundle.shared.plist")
        val db = IosBackupLayout.openManifest(backup)
        db.beginTransaction()
        try {
            db.delete("Files", "domain = ?", arrayOf(HOME_DOMAIN))
            for (folder in folders) {
                IosBackupLayout.putEntry(db, HOME_DOMAIN, folder, IosBackupLayout.FLAG_FOLDER, null)
            }
            for (path in files) {
                val target = IosBackupLayout.contentFile(backup, IosBackupLayout.fileId(HOME_DOMAIN, path))
                target.parentFile?.mkdirs()
                val onPhone = File(File(iphone, HOME_DOMAIN), path)
                if (onPhone.isFile) {
                    onPhone.copyTo(target, overwrite = true)
                } else {
                    target.writeText(
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" +
                            "<key>BundleIdentifier</key><string>$bundle</string>" +
                            "<key>RestoreSession</key><string>$target_path</string>" +
                            "<key>RestoreTask</key><string>$temp_path</string>" +
                            "</dict></plist>\n"
                    )
                }
                IosBackupLayout.putEntry(db, HOME_DOMAIN, path, IosBackupLayout.FLAG_FILE, target)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            db.close()
        }
        NativeLog.write("restore appdata $bundle into $source_path")
        return 0
    }

    @Implementation
    fun TsUsbRestore(udid: String?): Int {
        IPhoneStandIn.restoreProgress = 0.0
        val iphone = IPhoneStandIn.connected() ?: return -1
        val deviceId = IPhoneStandIn.udid() ?: return -1
        val backup = File(udid ?: return -1, deviceId)
        val entries = IosBackupLayout.readEntries(backup)
        if (entries.isEmpty()) return -1
        if (IPhoneStandIn.findMyIPhoneOn()) return FIND_MY_IPHONE_ON
        val needed = entries.filter { it.flags == IosBackupLayout.FLAG_FILE }
            .sumOf { IosBackupLayout.contentFile(backup, it.fileId).length() }
        if (iphone.usableSpace in 1 until needed) return NO_SPACE
        if (entries.any { it.flags == IosBackupLayout.FLAG_FILE && !IosBackupLayout.contentFile(backup, it.fileId).isFile }) {
            return FILE_MISSING
        }
        // A restored app domain replaces what the iPhone held for it.
        entries.map { it.domain }.distinct().filter { it.startsWith("AppDomain") }.forEach {
            File(iphone, it).deleteRecursively()
        }
        entries.sortedBy { it.relativePath.length }.forEachIndexed { index, entry ->
            val target = File(File(iphone, entry.domain), entry.relativePath)
            if (entry.flags == IosBackupLayout.FLAG_FOLDER) {
                target.mkdirs()
            } else {
                target.parentFile?.mkdirs()
                IosBackupLayout.contentFile(backup, entry.fileId).copyTo(target, overwrite = true)
            }
            IPhoneStandIn.restoreProgress = (index + 1) * 100.0 / entries.size
        }
        NativeLog.write("restore ${entries.size} entries of $deviceId")
        return 0
    }

    companion object {
        const val NOT_CONNECTED = 268435457
        const val APP_MISSING = 536870928
        const val NO_BACKUP = 536870913
        const val FIND_MY_IPHONE_ON = -211
        const val NO_SPACE = -106
        const val FILE_MISSING = -30
        private const val HOME_DOMAIN = "HomeDomain"

        @Resetter
        @JvmStatic
        fun resetStandIn() {
            IPhoneStandIn.reset()
            NativeLog.close()
        }
    }
}

/** The native libraries' own log file, which they are given by their log-creator calls. */
object NativeLog {
    @Volatile
    private var file: File? = null

    fun open(path: String?): Int {
        if (path.isNullOrEmpty()) return -1
        val log = File(path)
        log.parentFile?.mkdirs()
        if (!log.exists()) log.createNewFile()
        file = log
        return 0
    }

    fun close(): Int {
        file = null
        return 0
    }

    @Synchronized
    fun write(line: String) {
        // The folder goes with the test that made it; the app's process keeps writing here.
        file?.apply { parentFile?.mkdirs() }?.appendText(line + "\n")
    }
}
