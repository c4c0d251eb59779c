package unnamed

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level

/**
 * A timeout that closes its socket if a read or write operation times out. Closing the socket is
 * the only way to unblock reads and writes.
 */
class SocketTimeout(private val socket: Socket) : Timeout2() {

    public override fun newTimeoutException(
        cause: IOException?
    ): IOException {
        val result = SocketTimeoutException("timeout")
        if (cause != null) result.initCause(cause)
        return result
    }

    public override fun timedOut() {
        try {
            socket.close()
        } catch (e: Exception) {
            LoggerProvider.getLogger().log(Level.WARNING, "Failed to close timed out socket $socket", e)
        } catch (e: AssertionError) {
            if (!Platform2.isAssertionError(e)) throw e
            LoggerProvider.getLogger().log(Level.WARNING, "Failed to close timed out socket $socket", e)
        }
    }
}
