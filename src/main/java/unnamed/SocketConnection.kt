package unnamed

/**
 * Holds a socket together with the input and output channels used with it.
 */
class SocketConnection(
    val socket: Socket,
    val input: ByteReadChannel,
    val output: ByteWriteChannel
)
