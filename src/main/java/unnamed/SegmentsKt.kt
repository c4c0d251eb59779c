package unnamed

/** Copies the whole chain starting at `this` and returns the head of the copy. */
internal fun Status.removeFirstSegment(): Status {
    val result = duplicate()
    val next = nextSegment() ?: return result

    var segment = next
    var tail = result
    while (true) {
        val next2 = segment.duplicate()
        // Each copy is linked after the previous one, and the original chain keeps its own links.
        tail.setNextSegment(next2)
        segment = segment.nextSegment() ?: break
        tail = next2
    }

    return result
}

/**
 * tailrec keeps long chains from growing the stack.
 */
internal tailrec fun Status.tail(): Status {
    val next = nextSegment() ?: return this
    return next.tail()
}

internal tailrec fun finishChain(segment: Status?, pool: Resource<Status>) {
    if (segment == null) return

    // The next segment is taken before release so the rest of the chain stays reachable.
    val next = segment.detachNext()
    segment.release(pool)

    return finishChain(next, pool)
}

/**
 * Counts unread bytes only, so segments spanning 4..10 and 0..8 give 14.
 */
internal fun Status.byteSize(): Long = sizeSequence().sum()

private fun Status.sizeSequence(): Sequence<Long> = sequence {
    var segment: Status? = this@sizeSequence
    while (segment != null) {
        yield((segment.writePosition() - segment.readPosition()).toLong())
        segment = segment.nextSegment()
    }
}
