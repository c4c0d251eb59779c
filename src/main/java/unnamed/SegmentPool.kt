/*
 * Pools BufferSegment objects in stripes picked by thread ID, each stripe a lock-free stack held
 * in an AtomicReference. take pops a segment or builds a new one, and recycle pushes one back. The
 * head's limit field holds that stripe's pooled byte total, capped at MAX_CAPACITY.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference

object SegmentPool {
    const val MAX_CAPACITY = 64 * 1024

    private val EMPTY = BufferSegment(ByteArray(0), 0, 0, false, false)

    /**
     * Rounds 2 × cores − 1 down to a power of two so thread IDs can be masked; e.g. 4 cores give
     * 7, then 4 stripes.
     */
    private val STRIPE_COUNT = Integer.highestOneBit(Runtime.getRuntime().availableProcessors() * 2 - 1)

    private val stripes = Array(STRIPE_COUNT) { AtomicReference<BufferSegment?>() }

    @JvmStatic
    fun take(): BufferSegment {
        val atomic = stripeForThread()
        // Swapping in EMPTY marks the stripe as taken until a set below puts back a real head.
        val segment = atomic.getAndSet(EMPTY)
        if (segment === EMPTY) { // another thread holds this stripe
            return BufferSegment()
        }
        if (segment == null) { // pool is empty
            atomic.set(null)
            return BufferSegment()
        }
        atomic.set(segment.next)
        segment.next = null
        segment.limit = 0
        return segment
    }

    @JvmStatic
    fun recycle(segment: BufferSegment) {
        require(segment.next == null && segment.prev == null)
        if (segment.shared) return // shared segments are not pooled

        val stripe = stripeForThread()
        val head = stripe.get()
        if (head === EMPTY) {
            return
        }
        var currentLimit = head?.limit ?: 0
        if (currentLimit >= MAX_CAPACITY) return // pool is full

        segment.next = head
        segment.pos = 0
        // E.g. the first segment pushed onto an empty stripe records 8192 and the next one records
        // 16384.
        segment.limit = currentLimit + 8192
        if (!stripe.compareAndSet(head, segment)) { // CAS failed? Someone else touched the pool, give up
            segment.next = null // don't keep any references
        }
    }

    private fun stripeForThread() = stripes[(Thread.currentThread().id and (STRIPE_COUNT - 1).toLong()).toInt()]
}
