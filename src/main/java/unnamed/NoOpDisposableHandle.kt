/*
 * DisposableHandle whose dispose does nothing, shared as a single object.
 */
package unnamed

import kotlinx.coroutines.DisposableHandle

object NoOpDisposableHandle : DisposableHandle {
    override fun dispose() {}
    override fun toString(): String = "NonDisposableHandle"
}
