package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

internal class LockFreeQueue<E : Any> {
    /**
     * Typed Any so the AtomicReferenceFieldUpdater below can swap segments by CAS.
     */
    @Volatile
    private var _cur: Any = QueueSegment<E>(8)

    companion object {
        private val curUpdater =
            AtomicReferenceFieldUpdater.newUpdater(
            LockFreeQueue::class.java,
            Any::class.java,
            "_cur"
        )

    }

    fun close() {
        while (true) {
            val cur: QueueSegment<E> = _cur as QueueSegment<E>
            if (cur.close()) {
                break
            }
            // A failed CAS means another thread has already moved _cur, so the loop just rereads
            // it.
            curUpdater.compareAndSet(this, cur, cur.next())
        }
    }

    fun isClosed(): Boolean {
        val cur: QueueSegment<E> = _cur as QueueSegment<E>
        return cur.isClosed()
    }

    fun addLast(element: E): Boolean {
        while (true) {
            val cur: QueueSegment<E> = _cur as QueueSegment<E>
            // 0: added; 1: advance to the next segment and retry; 2: rejected
            when (cur.addLast(element)) {
                0 -> return true
                // The CAS result is ignored, because either this thread or another has moved past
                // cur.
                1 -> curUpdater.compareAndSet(this, cur, cur.next())
                2 -> return false
            }
        }
    }


    fun removeFirst(): E? {
        while (true) {
            val cur: QueueSegment<E> = _cur as QueueSegment<E>
            val result = cur.removeFirst()
            // EMPTY from a segment means advance to the next segment and try again. It is never
            // returned to the caller.
            if (result !== QueueSegment.EMPTY) {
                return result as E
            }
            curUpdater.compareAndSet(this, cur, cur.next())
        }
    }
}
