/*
 * Formats a file error as the source path, then " -> target" if a target is given, then ": reason"
 * if a reason is given.
 */
package unnamed

import java.io.File

fun exceptionMessage(source: File, target: File?, reason: String?): String {
    return buildExceptionMessage(source, target, reason)
}

fun buildExceptionMessage(
    source: File, target: File?, reason: String?
): String {
    val message = StringBuilder(source.toString())
    if (target != null) {
        message.append(" -> $target")
    }
    if (reason != null) {
        message.append(": $reason")
    }
    return message.toString()
}
