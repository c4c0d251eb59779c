/*
 * Binds to the native AppdataBackup library, which loads on first access. AppdataBackupOpen
 * returns a Long handle, and each other call takes that handle as dbptr.
 */
package com.dalnonia.icarefone.common.jni

object DBCreater {

    init {
        System.loadLibrary("AppdataBackup")
    }

    external fun AppdataBackupBeginEdit(dbptr: Long): Int

    external fun AppdataBackupClose(dbptr: Long): Int

    external fun AppdataBackupEndEdit(dbptr: Long, commit_flag: Int): Int

    external fun AppdataBackupExecuteEdit(dbptr: Long, key: String?, field: String?, value: String?, flags: Int): Int

    external fun AppdataBackupOpen(db_path: String?): Long

}
