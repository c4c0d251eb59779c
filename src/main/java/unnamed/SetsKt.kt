package unnamed

@PublishedApi
internal fun <E> build(builder: MutableSet<E>): Set<E> {
    return (builder as SetBuilder<E>).build()
}

@PublishedApi
internal fun <E> createSetBuilder(size: Int): MutableSet<E> = SetBuilder(size)

public inline fun <T> singleton(element: T): Set<T> = java.util.Collections.singleton(element)
