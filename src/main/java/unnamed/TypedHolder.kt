package unnamed

open class TypedHolder<T>
