/*
 * Exposes a value together with a flag saying whether it was initialized.
 */
package unnamed

interface ValueHolder<V> {

    val value: V

    val isInitialized: Boolean
}
