package unnamed

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException

private const val READER_BUFFER_SIZE = 16384

class ConnectionReader(private val connectionManager: ConnectionManager) : StreamReader {
    @Volatile
    private var closed = false
    private var buffer: ByteArray? = null
    private var readerThread: Thread? = null

    private val readTask = object : Runnable {

        override fun run() {
            var retry = true
            while (retry) {
                retry = false
                try {
                    while (!closed) {
                        if (readFrame() == -1) {
                            FileLogger.log("readTask: read() == -1")
                            throw EOFException("end of stream") // the peer closed: handled below
                        }
                    }
                } catch (e: IOException) {
                    FileLogger.log("readTask: $e", e)
                    e.printStackTrace()
                    buffer = null
                    retry = connectionManager.shouldReconnect() //retry
                }
            }
        }
    }

    override fun closeReader() {
        if (readerThread != null && (readerThread as Thread).isAlive && !readerThread!!.isInterrupted) {
            closed = true // stops the read loop
            readerThread!!.interrupt()
            readerThread!!.join()
            readerThread = null
        }
        try {
            FileLogger.log("closeReader: closing")
            connectionManager.getInputStream()?.close()
        } catch (e: Exception) {
            FileLogger.log("closeReader: $e")
        }
    }

    override fun startReader() {
        if (readerThread != null && readerThread!!.isAlive) return
        closed = false
        readerThread = Thread(readTask, "reader thread")
        readerThread!!.start()
    }

    //To make up a valid complete frame we need to see that frame size
    //so we use this information to calculate total frame size
    //and if we have all bytes in our frame cache then consume that whole frame
    // this is recursive
    fun parseFrames(bs: ByteArray?): ByteArray? {
        if (bs == null) return null
        if (bs.size < 6) return bs
        val frameSize = ByteArrays.readInt(ByteArrays.copyRange(bs, 0, 4), 0)
        checkFrameLength(frameSize)
        if (bs.size < frameSize) return bs
        val frameContent = ByteArrays.copyRange(bs, 0, frameSize)
        val remaining = ByteArrays.copyRange(bs, frameSize, bs.size - frameSize)
        connectionManager.getFrameListener()!!.onFrame(frameContent)
        return parseFrames(remaining)
    }

    // Reads one complete frame from the stream and hands it to the frame listener;
    // returns -1 at end of stream
    @Throws(IOException::class)
    fun readFrame(): Int {
        buffer = parseFrames(buffer)

        val buffy = ByteArray(READER_BUFFER_SIZE) //16kb
        val inputStream = connectionManager.getInputStream()!!
        var bytesRead = inputStream.read(buffy)
        if (bytesRead <= 0) return -1

        var realBuffy = ByteArrays.copyRange(buffy, 0, bytesRead)

        if (buffer != null && buffer!!.isNotEmpty()) {
            val commitStream = ByteArrayOutputStream(buffer!!.size + bytesRead)
            commitStream.write(buffer!!, 0, buffer!!.size)
            commitStream.write(buffy, 0, bytesRead)
            realBuffy = commitStream.toByteArray()
            bytesRead = realBuffy.size
        }
        // A short read may not hold the whole header yet: keep it and read again
        if (bytesRead < 6) {
            buffer = realBuffy
            return 1
        }

        val frameLength = ByteArrays.readInt(ByteArrays.copyRange(realBuffy, 0, 4), 0)
        checkFrameLength(frameLength)
        if (bytesRead < frameLength) {
            //request more bytes
            //probably need more than one read
            val frameContainer = ByteArrayOutputStream(minOf(frameLength, bytesRead + READER_BUFFER_SIZE))
            //commit what we already got
            frameContainer.write(realBuffy, 0, bytesRead)

            //read more bytes
            var bytesRead2 = 0
            var buffer2: ByteArray
            var totalBytesRead = bytesRead
            while (true) {
                buffer2 = ByteArray(READER_BUFFER_SIZE)//16kb
                bytesRead2 = connectionManager.getInputStream()!!.read(buffer2)
                if (bytesRead2 <= 0) return -1

                if (bytesRead2 >= frameLength - totalBytesRead)
                    break

                frameContainer.write(buffer2, 0, bytesRead2)
                totalBytesRead += bytesRead2
            }

            val remainingBytes = frameLength - totalBytesRead
            frameContainer.write(buffer2, 0, remainingBytes)

            //remaining data is the buffer
            buffer = ByteArrays.copyRange(buffer2, remainingBytes, bytesRead2 - remainingBytes)
            realBuffy = frameContainer.toByteArray()
            //frame is complete ok,
            connectionManager.getFrameListener()!!.onFrame(realBuffy)
            return 1
        } else {
            val frame = ByteArrays.copyRange(realBuffy, 0, frameLength)
            buffer = ByteArrays.copyRange(realBuffy, frameLength, bytesRead - frameLength)
            connectionManager.getFrameListener()!!.onFrame(frame)
            return 1
        }
    }

    // A frame length counts its own 4-byte length field
    private fun checkFrameLength(frameLength: Int) {
        if (frameLength < 4) throw IOException("Invalid frame length: $frameLength")
    }
}
