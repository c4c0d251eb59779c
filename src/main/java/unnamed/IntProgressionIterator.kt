/*
 * Walks an int progression one step at a time and ends once the current value equals the last
 * value.
 */
package unnamed

import java.util.NoSuchElementException

/**
 * Iterates the ints from first to last with the given step.
 */
internal class IntProgressionIterator(
    first: Int,
    last: Int,
    private val step: Int
) : IntIterator() {
    private val finalElement: Int = last

    /**
     * Empty when step points away from last; for example, first=5, last=1, step=1 yields nothing.
     */
    private var hasNextFlag: Boolean = if (step > 0) first <= last else first >= last
    /**
     * With an empty range next is last, so the first nextInt reaches the final branch with the
     * flag false and throws.
     */
    private var next: Int = if (hasNextFlag) first else last

    override fun hasNext(): Boolean = hasNextFlag

    override fun nextInt(): Int {
        val value = next
        // For example, first=1, last=5, step=2 yields 1, 3, 5; at 5 the flag drops and a further
        // call throws.
        if (value == finalElement) {
            if (!hasNextFlag) {
                throw NoSuchElementException()
            }
            hasNextFlag = false
        } else {
            next += step
        }
        return value
    }
}
