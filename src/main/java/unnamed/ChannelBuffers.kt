/*
 * Bundles a value taken from the given channel with the buffer and pool shared through
 * Status.shared.
 */
package unnamed

import java.nio.ByteBuffer

class ChannelBuffers(channel: io.ktor.utils.io.a) {
    @JvmField
    var channel = channel.e1()
    @JvmField
    var buffer: ByteBuffer = Status.shared.buffer
    @JvmField
    var bufferPool = Status.shared
    @JvmField
    var state = this.channel.m0().b
}
