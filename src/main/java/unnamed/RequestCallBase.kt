/*
 * Presents a client request built from call data. The method, URL, body, headers and attributes
 * are taken from data once at construction. The coroutine context is read from the call on each
 * access.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

public open class RequestCallBase(
    public val call: ClientCall,
    data: CallData
) : ClientRequest {
    override val method: RequestMethod = data.method

    override val url: RequestUrl = data.url

    public val content: RequestContent = data.body

    override val headers: RequestHeaders = data.headers

    override val attributes: AttributeMap = data.attributes

    public override val coroutineContext: CoroutineContext
        get() = call.coroutineContext
}
