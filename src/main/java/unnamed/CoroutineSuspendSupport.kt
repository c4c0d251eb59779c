/*
 * Exposes the coroutine-suspended marker as a static property for Java callers.
 */
package unnamed

open class CoroutineSuspendSupport : CoroutineSuspendSupportBase() {
    companion object {
        @JvmStatic
        val COROUTINE_SUSPENDED: Any
            get() = CoroutineMarker.COROUTINE_SUSPENDED
    }
}
