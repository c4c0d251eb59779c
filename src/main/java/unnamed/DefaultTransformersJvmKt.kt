/*
 * Adds a response transform that turns a ByteReadChannel body into a blocking InputStream when
 * InputStream was the requested type. The stream is tied to the call's Job.
 */
package unnamed

import java.io.InputStream
import kotlinx.coroutines.Job

fun install(client: HttpClient) {
    client.responsePipeline.intercept(HttpResponsePipeline.Transform) {
            (info, body) ->
        if (body !is ByteReadChannel) return@intercept
        // Other requested types are left as they are for later transformers.
        if (info.type == InputStream::class) {
            val input = body.toInputStream(context.coroutineContext[Job])
            val result = ResponseBodyStream(input, this)
            proceedWith(HttpResponseContainer(info, result))
        }
    }
}
