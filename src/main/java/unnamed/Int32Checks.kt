package unnamed

/**
 * Throws [IllegalArgumentException] for a Long value by its [name].
 */
@PublishedApi
internal fun throwLongOutOfIntRange(value: Long, name: String): Nothing {
    // Its Nothing return type lets callers use it in expression position, such as after ?:.
    throw IllegalArgumentException("Long value $value of $name doesn't fit into 32-bit integer")
}
