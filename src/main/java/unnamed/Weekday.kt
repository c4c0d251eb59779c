/*
 * Weekdays start with Monday at ordinal 0; fromOrdinal throws for any index outside 0..6.
 */
package unnamed

enum class Weekday(val shortName: String) {
    MONDAY("Mon"),
    TUESDAY("Tue"),
    WEDNESDAY("Wed"),
    THURSDAY("Thu"),
    FRIDAY("Fri"),
    SATURDAY("Sat"),
    SUNDAY("Sun");

    companion object {
        fun fromOrdinal(i: Int): Weekday = values()[i]
    }
}
