/*
 * Turns timestamps, durations, sizes and float values into display strings through a singleton
 * that holds shared formatter instances. Several entry points only forward to formatDateTime,
 * formatDuration or formatSizeBinary. Size formatting comes in two scales, 1024-based and
 * 1000-based. Both pick the largest unit whose threshold the value reaches and print it with two
 * decimals.
 */
package unnamed

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 文件概要描述 : 格式化工具类
 */
object FormatUtils2 {

    /**
     * The locale is read once, when the object is first initialized. Dates are formatted in the
     * default time zone.
     */
    private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    private val DATE_TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    private val FILE_TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())

    /**
     * The pattern always prints two decimals, for example 1.5 becomes "1.50". The decimal
     * separator comes from the default locale.
     */
    private val SIZE_FORMAT = DecimalFormat("0.00")

    fun formatDateTime(timestamp: Long): String {
        val result = DATE_TIME_FORMAT.format(Date(timestamp))
        return result
    }

    fun formatDate(timestamp: Long): String {
        return DATE_FORMAT.format(Date(timestamp))
    }

    fun formatFileTime(timestamp: Long): String {
        return FILE_TIME_FORMAT.format(Date(timestamp))
    }

    /**
     * formatTime is an alias that produces the same "yyyy-MM-dd HH:mm:ss" output as
     * formatDateTime.
     */
    fun formatTime(timestamp: Long): String = formatDateTime(timestamp)

    /**
     * formatSize uses the 1024-based scale.
     */
    fun formatSize(fileSize: Long): String = formatSizeBinary(fileSize)

    /** A progress value as a whole percentage, truncated: 99.7 gives "99". */
    fun formatPercent(value: Number): String = value.toInt().toString()

    /** Seconds left of a countdown, e.g. 59_400 ms gives "59s". */
    fun formatCountdown(millisUntilFinished: Long): String = "${millisUntilFinished / 1000}s"

    /**
     * This entry point and the next two take milliseconds and forward to formatDuration. The Int
     * variants are widened to Long first.
     */
    fun format(milliseconds: Long): String = formatDuration(milliseconds)

    fun formatElapsed(milliseconds: Int): String = formatDuration(milliseconds.toLong())

    fun formatPosition(milliseconds: Int): String = formatDuration(milliseconds.toLong())

    fun formatFloat(num: Float): String {
        val result = SIZE_FORMAT.format(num)
        return result
    }

    fun formatDuration(microDuration: Long): String {
        // Integer division by 1000 truncates to whole seconds, so 1_999 becomes 1.
        val duration = microDuration / 1000
        // For example, 3_725_000 gives 3725 seconds, which splits into 1 hour, 2 minutes and 5
        // seconds.
        val hours = duration / (60 * 60)
        val minutes = duration % (60 * 60) / 60
        val seconds = duration % 60
        // Each part is zero-padded to at least two digits, and zero prints as "00". The example
        // gives "01:02:05". Hours of 100 or more print in full, as in "100:00:00".
        val prefixHours = when {
            hours != 0L -> {
                if (hours < 10) {
                    "0$hours"
                } else if (hours >= 10) {
                    "$hours"
                } else {
                    "00"
                }
            }
            else -> "00"
        }

        val prefixWithMinutes = when {
            minutes != 0L -> {
                if (minutes < 10L) {
                    "0$minutes"
                } else if (minutes >= 10L) {
                    "$minutes"
                } else {
                    "00"
                }
            }
            else -> "00"
        }
        val prefixWithSeconds = when {
            seconds != 0L -> {
                if (seconds < 10) {
                    "0$seconds"
                } else if (seconds >= 10) {
                    "$seconds"
                } else {
                    "00"
                }
            }
            else -> "00"
        }
        // Hours are not wrapped at 24, so long durations keep counting up in the first field.
        return "$prefixHours:$prefixWithMinutes:$prefixWithSeconds"
    }

    /**
     * 格式化大小
     *
     * @param fileSize 原始文件大小
     * @return 格式化后的文件大小字符串
     */
    fun formatSizeBinary(fileSize: Long): String {
        // Thresholds are powers of 1024. For example, 1536 is below 1 MB and prints as "1.50 KB",
        // and 0 prints as "0.00 KB".
        val kbSize = 1024L
        val mbSize = kbSize * kbSize
        val gbSize = kbSize * mbSize
        val tbSize = gbSize * 1024L

        return when {
            // Float division is used, so the two decimals come from SIZE_FORMAT rounding.
            fileSize < mbSize -> "${SIZE_FORMAT.format(fileSize / 1024f)} KB"
            fileSize < gbSize -> "${SIZE_FORMAT.format(fileSize / 1024f / 1024f)} MB"
            fileSize < tbSize -> "${SIZE_FORMAT.format(fileSize / 1024f / 1024f / 1024f)} GB"
            else -> "${SIZE_FORMAT.format(fileSize / 1024f / 1024f / 1024f / 1024f)} TB"
        }
    }

    fun formatSizeDecimal(fileSize: Long): String {
        // Thresholds are powers of 1000, so 999_999 stays in KB as "1000.00 KB" after rounding.
        val kbSize = 1000L
        val mbSize = kbSize * kbSize
        val gbSize = kbSize * mbSize
        val tbSize = gbSize * 1000L

        return when {
            fileSize < mbSize -> "${SIZE_FORMAT.format(fileSize / 1000f)} KB"
            fileSize < gbSize -> "${SIZE_FORMAT.format(fileSize / 1000f / 1000f)} MB"
            fileSize < tbSize -> "${SIZE_FORMAT.format(fileSize / 1000f / 1000f / 1000f)} GB"
            else -> "${SIZE_FORMAT.format(fileSize / 1000f / 1000f / 1000f / 1000f)} TB"
        }
    }
}

/**
 * These typealiases let callers refer to the same object by other names.
 */
typealias FormatUtils = FormatUtils2
typealias TimeFormatter = FormatUtils2
