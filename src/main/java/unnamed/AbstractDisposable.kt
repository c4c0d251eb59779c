/*
 * Gives Resource implementations empty dispose and acceptInstance while keeping the inherited
 * close.
 */
package unnamed

abstract class AbstractDisposable<T : Any> : Resource<T> {
    override fun close() {
        super.close()
    }

    override fun dispose() {
    }

    override fun acceptInstance(instance: T) {
    }

}
