package unnamed

import java.util.Calendar

/**
 * The start of the current day. A time stored before it belongs to an earlier day, which is how
 * the daily counts (ads, retention offer, launches) tell a new day from the same one.
 */
object TimeSource {
    fun now(): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    fun currentTime(): Long = now()
}

typealias TimeUtils = TimeSource
