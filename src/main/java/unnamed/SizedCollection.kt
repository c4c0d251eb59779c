/*
 * A collection base whose size is recomputed by computeSize on every read.
 */
package unnamed

import java.util.AbstractCollection

abstract class SizedCollection<E> : AbstractCollection<E>() {
    final override val size: Int
        get() = computeSize()

    abstract fun computeSize(): Int
}
