package unnamed

/** A count that tasks add to while they run; count, value and seq are the same number. */
class ByteCounter(var count: Int = 0) {
    var value: Int
        get() = count
        set(v) {
            count = v
        }
    var seq: Int
        get() = count
        set(v) {
            count = v
        }
}

/** A running total that tasks add to; value and element are the same number. */
class LongHolder(var value: Long = 0L) {
    var element: Long
        get() = value
        set(v) {
            value = v
        }
}

/** The given items, in order, as a list. */
fun <T> arrayToList(vararg items: T): List<T> = items.toList()
