/*
 * Turns a suspending producer block into a lazy Iterator or Sequence; each Sequence iteration
 * restarts the block.
 */
package unnamed

import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.sequences.Sequence

public fun <T> buildIterator(
    block: suspend SequenceEmitter<T>.() -> Unit
): Iterator<T> = s92<T>().apply {
    f(block.createCoroutineUnintercepted(receiver = this, completion = this))
}

public fun <T> buildSequence(
    block: suspend SequenceEmitter<T>.() -> Unit
): Sequence<T> = Sequence { buildIterator(block) }
