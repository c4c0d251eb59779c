package unnamed

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Appends timestamped lines to one file.
 */
class FileLogHandler(private val path: String) {
    @Synchronized
    fun write(str: String, e: Throwable? = null) {
        val line = StringBuilder(FormatUtils2.formatDateTime(System.currentTimeMillis())).append(' ').append(str)
        if (e != null) line.append('\n').append(stackTrace(e))
        File(path).appendText(line.append('\n').toString())
    }

    fun writeThrowable(e: Throwable) = write(e.toString(), e)

    private fun stackTrace(e: Throwable) = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
}
