/*
 * Holds either a success value or a Failure wrapping an exception in one inline field; success
 * means any value that isn't a Failure, so a null value counts as success.
 */
package unnamed

import java.io.Serializable

@JvmInline
value class Outcome<T>(internal val value: Any?) : Serializable {
    fun exceptionOrNull(): Throwable? = if (value is Failure) value.exception else null

    val isFailure: Boolean
        get() = value is Failure

    val isSuccess: Boolean
        get() = value !is Failure

    companion object

    class Failure(
        @JvmField
        val exception: Throwable
    ) : Serializable {
        /**
         * Two failures are equal when their exceptions are equal.
         */
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }
}
