/*
 * Adapts a disposable handle into a one-argument callback that disposes it, ignoring the cause.
 */
package unnamed

import kotlinx.coroutines.DisposableHandle

class DisposeOnCancel(
    @JvmField val handle: DisposableHandle
) : BaseLambda(1), (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = handle.dispose()
}
