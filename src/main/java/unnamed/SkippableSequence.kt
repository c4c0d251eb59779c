package unnamed

internal interface SkippableSequence<out T> : Sequence<T> {
    /**
     * Returns a sequence containing all elements except first [count] elements.
     */
    fun dropFirst(count: Int): Sequence<T>
}
