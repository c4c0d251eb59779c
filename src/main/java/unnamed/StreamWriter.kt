/*
 * Sends byte packets over the ConnectionManager's output stream from one background thread.
 * write() queues packets, the writer thread takes them in order, and writePacket pushes each one
 * out in chunks; close() stops the thread before closing the stream. start() must run before
 * queued packets are sent, and while stopRequested is set, write() discards its input. On an
 * IOException the thread asks the connection manager to reconnect and, if that succeeds, resends
 * the failed packet whole and resumes draining the queue.
 */
package unnamed

import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue

class StreamWriter
(private val connectionManager: ConnectionManager) : PacketWriter {

    private var writerThread: Thread? = null

    @Volatile
    private var stopRequested = false

    // Holds up to 50 pending packets; put() blocks the caller while the queue is full.
    private val queue = ArrayBlockingQueue<ByteArray>(50)

    override fun close() {
        val thread = writerThread
        // The thread is joined before the stream closes, so no chunk is written to a closed
        // stream. Once closed, later writes are dropped even if the thread had already ended.
        stopRequested = true
        if (thread != null && thread.isAlive && !thread.isInterrupted) {
            thread.interrupt()
            thread.join()
            writerThread = null
        }
        // Packets still waiting are discarded, not sent.
        queue.clear()
        try {
            FileLogger.log("closeWriter: closing");
            val outputStream = connectionManager.getOutputStream()
            outputStream?.close()
        } catch (e: Exception) {
            FileLogger.log("closeWriter: $e")
        }
    }

    override fun start() {
        val thread = writerThread
        // Calling start while the writer is running does nothing; otherwise the stop flag is reset
        // so writes are accepted again.
        if (thread == null || !thread.isAlive) {
            stopRequested = false
            writerThread = Thread(writerTask, "writer thread")
            writerThread!!.start()
        }
    }

    override fun write(bs: ByteArray?) {
        try {
            if (!stopRequested) {
                queue.put(bs)
            }
        } catch (e: InterruptedException) {
            FileLogger.logThrowable(e)
            e.printStackTrace()
        }
    }

    fun writePacket(bs: ByteArray?) {
        if (bs != null) {
            var pkLength = bs.size
            FileLogger.log("send pkLength:$pkLength");

            // the packet is written in chunks of at most BUFFER_SIZE bytes
            val BUFFER_SIZE = 16384
            val byteBuffer = ByteBuffer.allocate(BUFFER_SIZE)
            var pkOffset = 0
            // A 40000-byte packet goes out as 16384, 16384 and 7232 bytes.
            while (pkLength > 0) {
                val toWrite = Math.min(BUFFER_SIZE, pkLength)
                byteBuffer.clear()
                byteBuffer.rewind()
                byteBuffer.put(bs, pkOffset, toWrite)
                // flip sets the limit to toWrite, so get copies exactly this chunk.
                byteBuffer.flip()
                val array = ByteArray(toWrite)
                byteBuffer.get(array)
                connectionManager.getOutputStream()!!.write(array)
                connectionManager.getOutputStream()!!.flush()
                pkOffset += toWrite
                pkLength -= toWrite
            }
        }
    }

    private val writerTask = object : Runnable {
        // Kept across iterations so the packet that failed can be resent; it starts null, which
        // writePacket ignores.
        private var lastPacket: ByteArray? = null

        override fun run() {
            var retry = true
            while (retry) {
                retry = false
                try {
                    writePacket(lastPacket)
                    while (!stopRequested) {
                        lastPacket = queue.take()
                        writePacket(lastPacket)
                    }
                } catch (e: InterruptedException) {
                    FileLogger.log("writerTask: $e", e)
                    e.printStackTrace()
                } catch (e: IOException) {
                    FileLogger.log("writerTask: $e", e)
                    e.printStackTrace()
                    try {
                        // after a successful reconnect, resend the last packet and keep writing
                        if (connectionManager.reconnect()) {
                            retry = true
                        }
                    } catch (ex: Exception) {
                        FileLogger.log("writerTask: $ex", ex)
                    }
                }
            }
        }
    }

}
