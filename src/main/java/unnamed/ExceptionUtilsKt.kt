package unnamed

import java.util.concurrent.CancellationException

/**
 * Strips CancellationException wrappers and returns the first other cause. A self-referencing
 * cause returns the receiver.
 */
fun Throwable.unwrapCancellationException(): Throwable {
    var current: Throwable = this
    while (current is CancellationException) {
        if (current == current.cause) return this
        val cause = current.cause
        current = cause ?: return current
    }
    return current
}
