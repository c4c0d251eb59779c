/*
 * Offers a static function, callable from Java, that does nothing and returns Unit.
 */
package unnamed

object NoOp {
    @JvmStatic
    fun doNothing(): Unit =  Unit
}
