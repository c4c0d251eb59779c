/*
 * Groups a socket with the read and write channels used to talk over it.
 */
package unnamed

import io.ktor.network.sockets.Socket
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

class SocketConnection(
    val socket: Socket,
    val input: ByteReadChannel,
    val output: ByteWriteChannel
)
