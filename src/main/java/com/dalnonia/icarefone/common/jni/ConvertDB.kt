package com.dalnonia.icarefone.common.jni

/**
 * Loads ConvertDB_SDK on first access. The names are JNI symbols, so the package, object and
 * method names must not change.
 */
object ConvertDB {

    init {
        System.loadLibrary("ConvertDB_SDK")
    }

    external fun AndroidToIOS(
        backup_mode: Int,
        backup_path: String?,
        temp_path: String?,
        name: String?,
        listener: OnProgressListener?
    ): Int

    external fun IOSToAndroid(
        backup_mode: Int,
        backup_path: String?,
        temp_path: String?,
        target_path: String?,
        listener: OnProgressListener?
    ): Int

    external fun InitRestoreData(name: String?, timestamp: String?)

    external fun MatchAccount(number: String, account_name: String): Int

    external fun MergeDatabase(
        backup_mode: Int,
        curr_db_path: String,
        prev_db_path: String,
        listener: OnProgressListener?
    ): Int

    external fun StopConvert()

    /**
     * Progress sink for the conversion and merge calls, which also accept null. Each report
     * carries progress (the part done) alongside progress_whole.
     */
    fun interface OnProgressListener {

        fun OnProgressChange(progress: Double, progress_whole: Double)

    }

}
