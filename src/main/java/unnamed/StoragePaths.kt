package unnamed

/**
 * The folders the native USB layer works in.
 */
class StoragePaths {
    companion object {
        /** The usbmuxd working folder; pairing records are kept in its lockdown folder. */
        fun getWorkDir(): String = AppConfig.usbInitDir

        /** The native libraries' log file. */
        fun getLogFilePath(): String = AppConfig.logFile
    }
}
