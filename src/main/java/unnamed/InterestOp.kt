/*
 * Lists the NIO selection interest operations with their SelectionKey bit values; the companion
 * caches the constants and their int flags once, in declaration order, and hands out those same
 * arrays on every access.
 */
package unnamed

import java.nio.channels.SelectionKey

/**
 * Interest set for non-blocking selectable channels.
 */
public enum class InterestOp(public val value: Int) {
    READ(SelectionKey.OP_READ),
    WRITE(SelectionKey.OP_WRITE),
    ACCEPT(SelectionKey.OP_ACCEPT),
    CONNECT(SelectionKey.OP_CONNECT);

    public companion object {
        private val VALUES = values()
        private val intValues = values().map { it.value }.toIntArray()
        private val count = values().size

        public val all: Array<InterestOp>
            get() = VALUES

        public val flags: IntArray
            get() = intValues
    }
}
