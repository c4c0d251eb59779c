/*
 * Runs a suspending block in the given scope, bounded by withTimeout unless the timeout is
 * disabled; the Raw variant returns the result as Any?.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

suspend fun withOptionalTimeoutRaw(
    scope: CoroutineScope,
    timeoutMs: Long,
    block: suspend CoroutineScope.() -> Any?
): Any? {
    return withOptionalTimeout(scope, timeoutMs, block)
}

suspend fun <T> withOptionalTimeout(
    scope: CoroutineScope,
    timeoutMs: Long,
    block: suspend CoroutineScope.() -> T
): T {
    // Long.MAX_VALUE and 0 both mean "no timeout"
    return if (timeoutMs == Long.MAX_VALUE || timeoutMs == 0L) block.invoke(scope) else withTimeout(
        timeoutMs,
        block
    )
}
