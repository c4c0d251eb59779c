/*
 * Keeps a lock-free linked list of Listener nodes for each event definition and hands every fired
 * value to each listener's callback. A listener is removed by disposing it, which unlinks its
 * node.
 */
package unnamed

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.internal.LockFreeLinkedListHead
import kotlinx.coroutines.internal.LockFreeLinkedListNode

class EventBus {
    internal val listeners = i00<pf0<*>, LockFreeLinkedListHead>()

    class Listener : LockFreeLinkedListNode(), DisposableHandle {
        override fun dispose() {
            remove()
        }

        lateinit var callback: Function1<*, Unit>
    }

    fun <T> fire(definition: pf0<T>, o: T) {
        // When no list is found for the definition, nothing runs and nothing is thrown.
        listeners.a(definition)?.run {
            var cause: Throwable? = null
            forEach<Listener> { listener ->
                try {
                    @Suppress("UNCHECKED_CAST")
                    (listener.callback as (T) -> Unit).invoke(o)
                } catch (e: Throwable) {
                    // A throwing listener does not stop the others; the first error is kept and
                    // later ones are passed to its a(), and it is rethrown after the loop.
                    cause?.a(e) ?: run { cause = e }
                }
            }

            cause?.let { throw it }
        }
    }
}
