package unnamed

/**
 * A [Sequence] that returns no elements.
 */
private object EmptySequence : Sequence<Nothing>, pc0<Nothing> {
    override fun iterator(): Iterator<Nothing> = zd0

    /**
     * Returns itself for any n, since an empty sequence stays empty.
     */
    override fun a(n: Int): EmptySequence = EmptySequence
}
