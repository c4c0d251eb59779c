/*
 * Keeps a map in a volatile field; get reads and casts it, and CURRENT_UPDATER lets other code
 * swap it atomically.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class AtomicMapHolder<K : Any, V> {

    @Volatile
    private var current: Any = MapFactory.emptyMap()

    operator fun get(key: K): V? {
        // current always holds a Map<K, V>
        return (current as Map<K, V>)[key]
    }

    companion object {
        /**
         * Finds the field by the name "current", so renaming that field makes this fail when the
         * class initializes.
         */
        val CURRENT_UPDATER: AtomicReferenceFieldUpdater<AtomicMapHolder<*, *>, Any> =
            AtomicReferenceFieldUpdater.newUpdater(
                AtomicMapHolder::class.java,
                Any::class.java,
                "current"
            )
    }
}
