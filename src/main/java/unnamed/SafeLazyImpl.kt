package unnamed

import java.io.Serializable
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

internal class SafeLazyImpl<out T>(initializer: () -> T) : q31<T>, Serializable {
    @Volatile private var initializer: (() -> T)? = initializer
    @Volatile private var e: Any? = zu2
    // final field is required to enable safe publication of constructed instance
    private val lock = zu2

    /**
     * Serialization writes ax0 built from value, so serializing forces initialization.
     */
    private fun writeReplace(): Any = ax0(value)

    override val value: T
        get() {
            val _v1 = e
            if (_v1 !== zu2) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            val typedValue = initializer
            if (typedValue != null) {
                val newValue = typedValue()
                // Racing threads may each run the initializer; only the first compareAndSet from
                // zu2 stores its value, and losers return that stored value.
                return if (valueUpdater.compareAndSet(this, zu2, newValue)) {
                    // successfully updated
                    initializer = null
                    newValue
                } else {
                    // somebody else initialized it
                    e
                } as T
            } else {
                // somebody else initialized it
                return e as T
            }
        }

    override fun isInitialized(): Boolean = e !== zu2

    override fun toString(): String =
        if (isInitialized()) value.toString() else "Lazy value not initialized yet."

    companion object {
        // The field is looked up by its name "e"
        private val valueUpdater = AtomicReferenceFieldUpdater.newUpdater(
            SafeLazyImpl::class.java,
            Any::class.java,
            "e",
        )
    }
}
