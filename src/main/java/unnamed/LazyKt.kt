/*
 * Picks a ValueHolder implementation from the thread-safety mode. lazySynchronized skips the
 * choice and always builds the synchronized implementation.
 */
package unnamed

public fun <T> lazy(mode: LazyThreadSafetyMode, initializer: () -> T): ValueHolder<T> =
    when (mode) {
        LazyThreadSafetyMode.SYNCHRONIZED -> SynchronizedLazyImpl(initializer)
        LazyThreadSafetyMode.PUBLICATION -> SafeLazyImpl(initializer)
        LazyThreadSafetyMode.NONE -> UnsafeLazyImpl(initializer)
    }

public fun <T> lazySynchronized(initializer: () -> T): ValueHolder<T> =
    SynchronizedLazyImpl(initializer)
