/*
 * Carries the status line of an HTTP response together with the header storage of HttpMessage.
 */
package unnamed

class HttpResponseHead(
    val version: CharSequence,
    val statusCode: Int,
    val statusText: CharSequence,
    headers: HttpHeaders,
    builder: HeadersBuilder
) : HttpMessage(headers, builder)
