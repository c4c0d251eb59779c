/*
 * Adds a Logger factory whose result forwards each message to a looked-up delegate.
 */
package unnamed

@Suppress("FunctionName")
fun x71.a.Logger(): x71 = object : x71 {
    private val delegate: y71 = a81.i(qs0::class.java)!!

    override fun log(message: String) {
        delegate.a(message)
    }
}
