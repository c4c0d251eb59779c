package unnamed

/**
 * Outgoing content that takes its metadata from [originalContent] and its body from [channel].
 *
 * @param originalContent the content whose metadata is repeated
 * @param channel the channel the body is read from
 */
class ChannelOutgoingContent(
    val originalContent: RequestPayload,
    override val channel: no
) : RequestPayload.ReadChannelPayload() {

    /**
     * These are read once at construction, so later changes to originalContent are not seen.
     */
    override val contentType: ez? = originalContent.contentType
    override val contentLength: Long? = originalContent.contentLength
    override val headers: qr0 = originalContent.headers

    override val attributes: Config? = originalContent.attributes

}
