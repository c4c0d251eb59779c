/*
 * Declares a suspending byte sink that writes raw arrays, ByteBuffers, packets, sources or single
 * primitives. flush and close(cause) are plain calls, and the closed state and its cause are
 * exposed as properties.
 */
package unnamed

import java.nio.ByteBuffer

interface ByteWriteChannel {
    val isClosedForWrite: Boolean
    val closedCause: Throwable?
    val isClosed: Boolean

    fun close(cause: Throwable?): Boolean

    /**
     * size defaults to 1, and the block receives a ByteBuffer to fill.
     */
    suspend fun write(size: Int = 1, block: (ByteBuffer) -> Unit)

    suspend fun writeBytes(bytes: ByteArray, offset: Int, length: Int)

    fun flush()

    suspend fun writePacket(packet: Packet)

    suspend fun writeShort(short: Short)

    suspend fun writeSource(packets: Source)

    suspend fun writeByte(byte: Byte)

    suspend fun writeBufferRange(buffer: ByteBuffer, offset: Int, length: Int)

    suspend fun writeBuffer(buffer: ByteBuffer)
}
