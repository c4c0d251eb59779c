/*
 * Declares a property readable from a receiver of type T, also callable as a function.
 */
package unnamed

import kotlin.reflect.KProperty

interface PropertyRef<T, V> : KProperty<V>, (T) -> V{

    fun get(receiver: T): V
    interface Getter<T, V> : KProperty.Getter<V>, (T) -> V
    override val getter: Getter<T, V>
}
