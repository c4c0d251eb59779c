/*
 * Carries a call's coroutine context as a context element, looked up through its companion Key.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

class CallContextElement(
    val callContext: CoroutineContext
) : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<CallContextElement>
    override val key: CoroutineContext.Key<*> get() = Key
}
