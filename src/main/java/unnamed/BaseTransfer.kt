package unnamed

import java.nio.ByteBuffer

/**
 * Base of the senders that frame messages for a [BaseSocketConnection].
 */
abstract class BaseTransfer {
    companion object {
        /** Header bytes: the frame length (4) and the message type (2). */
        const val HEADER_SIZE = 6

        /**
         * The 6-byte frame header: [total] (the whole frame, header included) as a big-endian
         * int, then the [type] code as a big-endian short. [ConnectionReader] cuts frames by it.
         */
        fun buildHeader(total: Int, type: MessageType): ByteArray {
            return ByteBuffer.allocate(HEADER_SIZE)
                .putInt(total)
                .putShort(type.code.toShort())
                .array()
        }
    }
}
