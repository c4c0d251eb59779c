package com.dalnonia.icarefone.common.jni

/**
 * Loads the iPhone-to-Android library on first access (after TSusbmuxd, which it shares with
 * ConnectLoader): backup of the attached iPhone and its backup password. The names are JNI
 * symbols, so the package, object and method names must not change.
 */
object BackupHandle {

    init {
        System.loadLibrary("TSusbmuxd")
        System.loadLibrary("Ios2Android")
    }

    external fun Ios2AndLogCreater(path: String?): Int

    /**
     * 1 when the iPhone's backups are protected by a password, 0 when not, other values on
     * failure.
     */
    external fun IsNeedBackupPwd(): Int

    external fun TsGetProductVersion(): String?

    /**
     * Turns the iPhone's backup password off; the callback reports while the iPhone waits for
     * its passcode. 0 on success.
     */
    external fun TsRemoveBackupPwd(path: String?, password: String?, callback: BackupCallback?): Int

    /**
     * Backs up the messenger's data of the attached iPhone into path (backup_mode 0 WhatsApp,
     * 1 WhatsApp Business). 0 on success.
     */
    external fun TsUsbBackup(path: String?, backup_mode: Int, callback: BackupCallback?): Int

    /**
     * Progress of a backup, 0 to 100. 200.0 is no progress: it tells that the iPhone no longer
     * waits for its passcode to let the backup start.
     */
    interface BackupCallback {

        fun onProgress(progress: Double)

    }

}
