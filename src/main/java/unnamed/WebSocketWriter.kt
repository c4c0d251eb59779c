/*
 * Serializes queued mm0 frames into caller-supplied ByteBuffers using the WebSocket frame layout:
 * a flags-and-opcode byte, then the mask bit with a 7-bit, 16-bit or 64-bit length, then an
 * optional 4-byte mask key. writeTo can be called repeatedly. A frame's header is written only
 * when it fits whole, and its payload is parked in pendingBuffer and drained across as many calls
 * as needed before the next frame starts. setMasking decides, per frame, whether a fresh mask key
 * is generated and applied.
 */
package unnamed

import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue

/**
 * Socket writer for WebSockets.
 */
class WebSocketWriter {

    /**
     * At most 1024 frames can wait, and enqueue's put blocks the caller while the queue is full.
     */
    private val frameQueue: ArrayBlockingQueue<mm0> = ArrayBlockingQueue(1024)
    private var pendingBuffer: ByteBuffer? = null
    private var masking: Boolean = false
    private var maskKey: ByteBuffer? = null

    val hasPendingData: Boolean
        get() = frameQueue.isNotEmpty() || pendingBuffer != null

    val availableCapacity: Int
        get() = frameQueue.remainingCapacity()

    fun enqueue(f: mm0) {
        frameQueue.put(f)
    }

    fun writeTo(buffer: ByteBuffer) {
        while (true) {
            // Try to drain pending buffer
            if (!drainPending(buffer)) return // Buffer full, try later

            // Get next frame
            val frame = frameQueue.peek() ?: return // No more data

            prepareMask(masking)
            val headerLength = headerLength(frame, masking)

            // The frame stays queued because it was only peeked, and is retried on a later call
            // with more space.
            if (buffer.remaining() < headerLength) return // buffer too small for header

            writeHeader(frame, buffer, masking)
            frameQueue.remove() // Did actually remove the (peeked) frame

            // Set the (masked) frame buffer as pending, to be written at next iteration
            pendingBuffer = applyMask(frame.a())
        }
    }

    fun setMasking(shouldMask: Boolean) {
        masking = shouldMask
    }

    private fun drainPending(buffer: ByteBuffer): Boolean {
        val pending = pendingBuffer ?: return true // nothing to drain
        pending.d(buffer)
        // Returning false tells writeTo the target buffer filled before this payload was finished.
        if (!pending.hasRemaining()) {
            pendingBuffer = null
            return true
        }
        return false
    }

    private fun prepareMask(masking: Boolean) {
        if (!masking) {
            maskKey = null
        } else {
            maskKey = ByteBuffer.allocate(4).apply {
                // A new four-byte key is drawn for each frame, and clear() rewinds it so it is
                // read from position zero.
                putInt(f02.d.c())
                clear()
            }
        }
    }

    private fun applyMask(buffer: ByteBuffer): ByteBuffer = maskKey?.let {
        buffer.b().apply { a(it) }
    } ?: buffer

    private fun maskLength(masking: Boolean): Int = if (masking) 4 else 0

    private fun headerLength(mm: mm0, masking: Boolean): Int {
        val length = mm.a().remaining()
        // A 125-byte payload needs 2 header bytes, 126 to 65,535 bytes need 4, and 70,000 bytes
        // need 10; masking adds 4 to each.
        return 2 + (if (length >= 126) if (length <= 65535) 2 else 8 else 0) + maskLength(masking)
    }

    private fun writeHeader(mm: mm0, buffer: ByteBuffer, masking: Boolean) {
        val opcode = mm.c()
        val length = mm.a().remaining()
        var actualLength = length
        if (length >= 126) {
            if (length <= 65535) {
                actualLength = 126
            } else {
                actualLength = 127
            }
        }

        // The 0x80 bit is FIN and 0x40, 0x20 and 0x10 are the three reserved bits, combined with
        // the opcode value in the low bits.
        buffer.put((
            (if (mm.b()) B1000_0000 else 0)
                    or (if (mm.d()) B0100_0000 else 0)
                    or (if (mm.e()) B0010_0000 else 0)
                    or (if (mm.f()) B0001_0000 else 0)
                    or opcode.i()
            ).toByte()
        )
        // The second byte carries the mask bit and either the real length or the 126 or 127
        // marker.
        buffer.put(((if (masking) B1000_0000 else 0) or actualLength).toByte())

        when (actualLength) {
            // A length such as 65,535 becomes a negative Short, but putShort still writes the same
            // two bytes, 0xFFFF.
            126 -> buffer.putShort(mm.a().remaining().toShort())
            127 -> buffer.putLong(mm.a().remaining().toLong())
            else -> {
            }
        }

        if (maskKey != null) {
            // Writing from a duplicate leaves maskKey's own position at zero for applyMask.
            maskKey!!.duplicate().let { it.d(buffer) }
        }
    }

    companion object {
        private const val B1000_0000 = 0x80
        private const val B0100_0000 = 0x40
        private const val B0010_0000 = 0x20
        private const val B0001_0000 = 0x10
    }
}
