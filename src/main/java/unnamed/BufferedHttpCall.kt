/*
 * Presents an already-received request and response as a finished call whose whole body is held in
 * memory; every body read replays the same byte array.
 */
package unnamed

class BufferedHttpCall(
    client: NetworkClient,
    request: RequestData,
    response: ResponseData,
    @JvmField val responseBody: ByteArray
) : ClientCall(client) {
    override val completed: Boolean = true

    init {
        attachRequest(BufferedRequest(this, request))
        attachResponse(BufferedResponse(this, responseBody, response))
    }

    override suspend fun readBody(): ByteReadSource = ByteReadSources.of(responseBody)
}
