package com.dalnonia.icarefone.common.jni

/**
 * The iPhone-to-Android side of the USB layer: the iPhone's backup, its backup password and its
 * version. Loads TSusbmuxd, then Ios2Android, on first access. The names are JNI symbols, so the
 * package, object and method names must not change.
 */
object BackupHandle {

    init {
        System.loadLibrary("TSusbmuxd")
        System.loadLibrary("Ios2Android")
    }

    external fun Ios2AndLogCreater(path: String?): Int

    /** 1 when the iPhone's backups are password protected, 0 when not, anything else on error. */
    external fun IsNeedBackupPwd(): Int

    /** The iPhone's iOS version, e.g. "16.1.2". */
    external fun TsGetProductVersion(): String?

    /**
     * Backs up the messenger's data (backup_mode 0 WhatsApp, 1 WhatsApp Business) into
     * <backup_path>/<udid>. Returns 0 on success.
     */
    external fun TsUsbBackup(backup_path: String?, backup_mode: Int, callback: BackupCallback?): Int

    /**
     * Turns the iPhone's backup password off, working in work_path. Returns 0 when it is removed.
     */
    external fun TsRemoveBackupPwd(work_path: String?, password: String?, callback: BackupCallback?): Int

    /**
     * Progress of a backup (0-100; 200 when the iPhone stops asking for its passcode), or, while
     * a password is removed, the sign that the iPhone waits for its passcode.
     */
    interface BackupCallback {

        fun onProgress(progress: Double)

    }

}
