package unnamed

import java.nio.ByteBuffer

interface ByteBufferSource {
    fun getBuffer(lowIndex: Int, highIndex: Int): ByteBuffer

    fun releaseBuffer(index: Int)
}
