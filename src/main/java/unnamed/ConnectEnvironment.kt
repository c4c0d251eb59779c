package unnamed

import java.io.File

/**
 * Gets the file system ready for the native USB layer before it starts.
 */
class ConnectEnvironment {
    companion object {
        /** Creates the working folder, its lockdown folder and the log file's folder. */
        fun prepare() {
            File(StoragePaths.getWorkDir(), "lockdown").mkdirs()
            File(StoragePaths.getLogFilePath()).parentFile?.mkdirs()
        }
    }
}
