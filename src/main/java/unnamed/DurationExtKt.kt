/*
 * Shifts a DateTime forward by duration milliseconds added to its millis.
 */
package unnamed

fun DateTime.addDuration(duration: Long): DateTime = currentDateTime(this.millis + duration)
