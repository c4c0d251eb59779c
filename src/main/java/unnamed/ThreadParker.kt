/*
 * Parks the current thread for a nanosecond timeout and unparks a given thread through
 * LockSupport.
 */
package unnamed

object ThreadParker : Parker<Thread> {
    override fun park(nanos: Long) {
        // A negative timeout throws IllegalArgumentException before any parking.
        require(nanos >= 0L)
        java.util.concurrent.locks.LockSupport.parkNanos(nanos)
    }

    override fun unpark(token: Thread) = java.util.concurrent.locks.LockSupport.unpark(token)
}
