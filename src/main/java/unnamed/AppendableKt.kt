package unnamed

/** Appends [element] to this, converted by [transform] when one is given. */
internal inline fun <T> Appendable.appendElement(element: T, noinline transform: ((T) -> CharSequence)?) {
    when {
        transform != null ->
            append(transform(element))
        element is CharSequence? ->
            append(element)
        element is Char ->
            append(element)
        else ->
            append(element.toString())
    }
}
