/*
 * Wraps an iu0 response, answering b() with the given call and c() with the given content while
 * forwarding the coroutine context and every other member to origin.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

class DelegatingHttpResponse(
    val call: rs0,
    val content: no,
    val origin: iu0,
) : iu0() {
    override val coroutineContext: CoroutineContext = origin.coroutineContext

    override fun a(): qr0 = origin.a()

    override fun b(): rs0 = call

    override fun c(): no = content

    override fun d(): ho0 = origin.d()

    override fun e(): ho0 = origin.e()

    override fun f(): su0 = origin.f()

    override fun g(): wt0 = origin.g()
}
