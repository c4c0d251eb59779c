package unnamed

import java.nio.ByteBuffer

/**
 * Byte helpers of the Wi-Fi transfer protocol, and the small handshake frames: each is a header
 * (see [BaseTransfer.buildHeader]) followed by one big-endian int.
 */
object ByteArrays {

    /** Big-endian int at [offset]. */
    fun readInt(bs: ByteArray, offset: Int): Int {
        return ByteBuffer.wrap(bs, offset, 4).int
    }

    /** Big-endian unsigned short at [offset]. */
    fun readShort(bs: ByteArray, offset: Int): Int {
        return ByteBuffer.wrap(bs, offset, 2).short.toInt() and 0xffff
    }

    /** [length] bytes of [bs] from [offset]. */
    fun copyRange(bs: ByteArray, offset: Int, length: Int): ByteArray {
        return bs.copyOfRange(offset, offset + length)
    }

    /** The role frame a phone sends first. */
    fun encode(role: NetContentType): ByteArray = frame(MessageType.ROLE, role.code)

    fun toBytes(role: DeviceRole): ByteArray = encode(role)

    /** The sender's app-type frame: 0 WhatsApp, 1 WhatsApp Business, 2 GBWhatsApp. */
    fun encodeAppType(appType: Int): ByteArray = frame(MessageType.APP_TYPE, appType)

    /** The receiver's answer once it is ready: the target app is not installed. */
    fun uninstallReply(): ByteArray = encodeEvent(Event.APP_UNINSTALLED)

    fun encodeEvent(event: Event): ByteArray = frame(MessageType.EVENT, event.code)

    private fun frame(type: MessageType, value: Int): ByteArray {
        val total = BaseTransfer.HEADER_SIZE + 4
        return ByteBuffer.allocate(total)
            .put(BaseTransfer.buildHeader(total, type))
            .putInt(value)
            .array()
    }
}
