package unnamed

abstract class SequenceEmitter<in T> {
  /**
   * Emits a single element.
   */
  abstract suspend fun emit(element: T)

  /**
   * Emits every element produced by [iterator].
   */
  abstract suspend fun emitAll(iterator: Iterator<T>)

  /**
   * Emits every element of [sequence] by delegating to its iterator.
   */
  suspend fun emitAll(sequence: Sequence<T>) {
    // Sequences can only be emitted through their iterator, so this overload delegates.
    val iterator = sequence.iterator()

    return emitAll(iterator)
  }
}
