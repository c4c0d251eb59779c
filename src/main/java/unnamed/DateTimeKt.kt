package unnamed

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

private val GMT = TimeZone.getTimeZone("GMT")

/**
 * 获取当前时间
 * @param timemillis 使用自定义时间，为null时使用当前时间
 */
fun currentDateTime(timemillis: Long? = null): DateTime {
    return Calendar.getInstance(GMT, Locale.ROOT).toDateTime(timemillis)
}

fun currentTimeMillis(): Long = System.currentTimeMillis()

fun Calendar.toDateTime(timemillis: Long?): DateTime {
    timemillis?.let { timeInMillis = timemillis }
    val seconds = get(Calendar.SECOND)
    val minutes = get(Calendar.MINUTE)
    val hours = get(Calendar.HOUR_OF_DAY)
    val dayOfWeekNumber = (get(Calendar.DAY_OF_WEEK) + 7 - 2) % 7 // Here we start at monday := 0
    val dayOfWeek = Weekday.from(dayOfWeekNumber)
    val dayOfMonth = get(Calendar.DAY_OF_MONTH)
    val dayOfYear = get(Calendar.DAY_OF_YEAR)
    val month = Month.from(get(Calendar.MONTH))
    val year = get(Calendar.YEAR)
    val unixMs = timeInMillis

    return DateTime(
        seconds = seconds,
        minutes = minutes,
        hours = hours,
        dayOfWeek = dayOfWeek,
        dayOfMonth = dayOfMonth,
        dayOfYear = dayOfYear,
        month = month,
        year = year,
        unixMsUtc = unixMs
    )
}
