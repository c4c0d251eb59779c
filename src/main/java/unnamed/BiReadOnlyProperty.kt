package unnamed

import kotlin.reflect.KProperty

/**
 * A property read with a receiver and a second argument, also callable as a function.
 */
public interface BiReadOnlyProperty<in D, in E, out V> : KProperty<V>, (D, E) -> V {
    override val getter: Getter<D, E, V>
    public fun get(thisRef: D, other: E): V

    /**
     * This `Getter` can be used to call the getter as an object or as a function
     *
     * @see KProperty.Getter
     */
    public interface Getter<in D, in E, out V> : KProperty.Getter<V>, (D, E) -> V
}
