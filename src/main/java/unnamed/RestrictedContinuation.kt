/*
 * Construction throws IllegalArgumentException when a non-null completion has any context other
 * than EmptyContext, and context always reports EmptyContext.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Continuation base that may only run in [EmptyContext].
 */
abstract class RestrictedContinuation(completion: Continuation<Any?>?) : SuspendContinuation(completion) {
    init {
        if (completion != null) require(completion.context === EmptyContext) { "Coroutines with restricted suspension must have EmptyCoroutineContext" }
    }

    override val context: CoroutineContext get() = EmptyContext
}
