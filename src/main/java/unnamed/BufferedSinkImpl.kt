/*
 * Buffers writes in memory and forwards them to the wrapped Sink. Each write appends to the shared
 * Buffer2 and then calls emitCompleteSegments, which hands over only the bytes that Buffer2 counts
 * as complete segments. A partial tail stays buffered until emit, flush or close pushes it out.
 * Every write first checks the closed flag, so any write after close throws IllegalStateException.
 */
package unnamed

import java.nio.ByteBuffer

public class BufferedSinkImpl(
    public val sink: Sink
) : BufferedSink {

    private var closed: Boolean = false

    public val buffer: Buffer2 = Buffer2()

    /**
     * Reads from source in chunks of up to 8192 bytes until it returns -1, and forwards complete
     * segments after each chunk. The result is the total number of bytes read, whether or not they
     * have reached the sink yet.
     */
    override fun readAll(source: Source): Long {
        var totalBytesRead: Long = 0L
        while (true) {
            val readCount = source.read(buffer, 8192L)
            if (readCount == -1L) break
            totalBytesRead += readCount
            emitCompleteSegments()
        }
        return totalBytesRead
    }

    override fun emitCompleteSegments(): BufferedSink {
        check(!closed) { "closed" }
        // Bytes beyond the complete-segment count stay in buffer, so small writes pile up rather
        // than reaching the sink one by one.
        val byteCount = buffer.completeSegmentByteCount()
        if (byteCount > 0) sink.write(buffer, byteCount)
        return this
    }

    override fun writeUtf8(string: String): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeUtf8(string)
        return emitCompleteSegments()
    }

    override fun writeByteString(byteString: ByteString): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeByteString(byteString)
        return emitCompleteSegments()
    }

    override fun writeDecimalLong(value: Long): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeDecimalLong(value)
        return emitCompleteSegments()
    }

    override fun buffer(): Buffer2 = buffer

    /**
     * A second call returns at once. Remaining bytes are written first, and the sink is still
     * closed if that write fails. Only the first failure is rethrown. closed is set before the
     * rethrow, so a failed close is not retried.
     */
    override fun close() {
        if (closed) return

        var thrown: Throwable? = null
        try {
            if (buffer.size > 0L) {
                sink.write(buffer, buffer.size)
            }
        } catch (e: Throwable) {
            thrown = e
        }

        try {
            sink.close()
        } catch (e: Throwable) {
            if (thrown == null) thrown = e
        }

        closed = true

        if (thrown != null) throw thrown
    }

    /**
     * Unlike emit, this pushes every buffered byte and then also flushes the underlying sink.
     */
    override fun flush() {
        check(!closed) { "closed" }
        if (buffer.size > 0L) {
            sink.write(buffer, buffer.size)
        }
        sink.flush()
    }

    override fun isOpen(): Boolean {
        return !closed
    }

    /**
     * Forwards the whole buffer, including a partial segment, but does not flush the sink.
     */
    override fun emit(): BufferedSink {
        check(!closed) { "closed" }
        val byteCount = buffer.size
        if (byteCount > 0L) {
            sink.write(buffer, byteCount)
        }
        return this
    }

    override fun writeHexLong(value: Long): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeHexLong(value)
        return emitCompleteSegments()
    }

    override fun timeout(): Timeout = sink.timeout()

    override fun toString(): String {
        return "buffer($sink)"
    }

    /**
     * Returns the count that Buffer2 accepted from source, not the number of bytes forwarded to
     * the sink.
     */
    override fun write(source: ByteBuffer): Int {
        check(!closed) { "closed" }
        val result = buffer.write(source)
        emitCompleteSegments()
        return result
    }

    override fun writeByte(b: Int): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeByte(b)
        emitCompleteSegments()
        return this
    }

    override fun writeInt(i: Int): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeInt(i)
        emitCompleteSegments()
        return this
    }

    override fun writeShort(s: Int): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeShort(s)
        emitCompleteSegments()
        return this
    }

    override fun write(source: Buffer2, byteCount: Long) {
        check(!closed) { "closed" }
        buffer.write(source, byteCount)
        emitCompleteSegments()
    }

    override fun write(source: ByteArray): BufferedSink {
        check(!closed) { "closed" }
        buffer.write(source)
        return emitCompleteSegments()
    }

    override fun write(
        source: ByteArray,
        offset: Int,
        byteCount: Int
    ): BufferedSink {
        check(!closed) { "closed" }
        buffer.write(source, offset, byteCount)
        return emitCompleteSegments()
    }
}
