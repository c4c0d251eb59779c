package unnamed

/**
 * A toIndex equal to size passes; only a larger value throws.
 */
fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}

fun <T> Array<T>.newArrayOfSameType(size: Int): Array<T> =
    // Create a new array instance of the same type as this
    java.lang.reflect.Array.newInstance(this.javaClass.componentType, size) as Array<T>
