/*
 * Adds a StringBuilder extension that empties the builder in place and returns it for chaining.
 */
package unnamed

open class BaseStringBuilders : BaseStrings() {
    companion object {
        @JvmStatic
        inline fun StringBuilder.clearBuilder(): StringBuilder {
            setLength(0)
            return this
        }
    }
}
