/*
 * A property type readable through get() that is also invocable as a Function0.
 */
package unnamed

import kotlin.jvm.functions.Function0

interface ZeroArgProperty<out V> : t21<V>, Function0<V> {
    fun get(): V

    interface Getter<out V> : t21.a<V>, Function0<V>

    val delegate: Any?

    override val getter: Getter<V>
}
