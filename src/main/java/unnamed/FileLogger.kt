/*
 * Sends log text and throwables to a FileLogHandler once initFileLogger has run. Before that,
 * every log call does nothing and returns null.
 */
package unnamed

import java.io.File

object FileLogger {
    private var logger: FileLogHandler? = null
    fun log(str: String, e: Throwable? = null): Unit? {
        return logger?.write(str, e)
    }

    fun logThrowable(e: Throwable): Unit? {
        return logger?.writeThrowable(e)
    }

    fun initFileLogger(path: String) {
        val logFile = File(path)
        // Missing parent directories and the file itself are created before the handler is built.
        logFile.parentFile?.mkdirs()
        if (!logFile.exists()) {
            logFile.createNewFile()
        }
        logger = FileLogHandler(path)
    }
}
