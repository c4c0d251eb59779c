/*
 * Helpers that build Sequence values, wrapping custom ones in ConstrainedSequence and returning
 * EmptySequence where there is nothing to produce.
 */
package unnamed

fun <T> iteratorAsSequence(iterIterator: Iterator<T>): Sequence<T> {
    val sequence =
        object : Sequence<T> {
            // Every iterator() call returns the same passed-in iterator, so its elements can be
            // consumed only once.
            override fun iterator(): Iterator<T> = iterIterator
        }
    return toConstrainedSequence(sequence)
}

fun <T> toConstrainedSequence(sequence: Sequence<T>): Sequence<T> =
    if (sequence is ConstrainedSequence<*>)
        @Suppress("UNCHECKED_CAST") (sequence as Sequence<T>)
    else
        ConstrainedSequence(sequence)

fun <T> emptySequenceOf(): Sequence<T> =
    EmptySequence

fun <T : Any> sequenceFromSeed(seed: T?, nextFunction: (T) -> T?): Sequence<T> {
    // A null seed gives EmptySequence without calling nextFunction.
    return if (seed == null) {
        EmptySequence
    } else {
        IteratingSequence(object : () -> T {
            private val value: T = seed

            override fun invoke(): T = value
        },
            nextFunction
        )
    }
}
