package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * Every RequestData property is read from origin. call is carried alongside it.
 */
class DelegatingRequest(val call: ClientCall, val origin: RequestData) : RequestData {
    override val config: Config
        get() = origin.config
    override val attributes: Attributes
        get() = origin.attributes
    override val coroutineContext: CoroutineContext
        get() = origin.coroutineContext
    override val method: RequestMethod
        get() = origin.method
    override val url: RequestUrl
        get() = origin.url
}
