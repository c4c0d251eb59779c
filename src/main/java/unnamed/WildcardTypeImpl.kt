package unnamed

import java.lang.reflect.Type
import java.lang.reflect.WildcardType

internal class WildcardTypeImpl(private val upperBound: Type?, private val lowerBound: Type?) :
    WildcardType,
    Type {
    override fun getUpperBounds(): Array<Type> = arrayOf<Type>(upperBound ?: Any::class.java)

    override fun getLowerBounds(): Array<Type> = if (lowerBound == null) emptyArray() else arrayOf<Type>(lowerBound!!)

    override fun getTypeName(): String =
        when {
            lowerBound != null  -> "? super ${typeToString(lowerBound)}"
            upperBound == null || upperBound == Any::class.java -> "?"
            else                -> "? extends ${typeToString(upperBound)}"
        }

    override fun equals(other: Any?): Boolean =
        other is WildcardType &&
                upperBounds.contentEquals((other as WildcardType).upperBounds) &&
                lowerBounds.contentEquals(other.lowerBounds)

    override fun hashCode(): Int = upperBounds.contentHashCode() xor lowerBounds.contentHashCode()

    override fun toString(): String = typeName

    companion object {
        /**
         * The wildcard that stands for `*`
         */
        val EMPTY: WildcardTypeImpl = WildcardTypeImpl(upperBound = null, lowerBound = null)
    }
}
