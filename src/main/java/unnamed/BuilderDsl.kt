/*
 * Runs a configuration block on a fresh BoundedStringStore and returns what its createWriter
 * produces.
 */
package unnamed

object BuilderDsl {
    @JvmStatic
    inline fun build(block: BoundedStringStore.() -> Unit): BoundedStringStore.Companion.Config {
        val store = BoundedStringStore()
        block(store)
        return store.createWriter()
    }
}
