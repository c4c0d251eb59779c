/*
 * Waits for a single inbound TCP connection on the endpoint's port, replacing any earlier listener
 * on each call. closeSocket shuts down the base connection first, then the listener.
 */
package unnamed

import android.content.Context

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Local socket server connection used for handling inbound network traffic.
 */
class LocalSocketServer(context: Context) : BaseSocketConnection(context) {

    private var serverSocket: ServerSocket? = null

    override fun isSocketBased(): Boolean = true

    @Throws(IOException::class, InterruptedException::class)
    override fun closeSocket() {
        super.closeSocket()
        serverSocket?.close()
    }

    @Throws(IOException::class)
    override fun createSocket(socketAddress: ServerEndpoint): Socket? {
        // An open listener is closed before the new bind. Without that, the same port could not be
        // bound again.
        if (!serverSocket.let { it == null || it.isClosed }) {
            serverSocket?.close()
        }
        val newServerSocket = ServerSocket().also {
            serverSocket = it
            it.reuseAddress = true
            // accept waits at most 15 seconds and then throws SocketTimeoutException, which is an
            // IOException.
            it.soTimeout = 15000
            // Binds the wildcard address, so only the endpoint's port is used.
            it.bind(InetSocketAddress(socketAddress.port))
        }
        // The accepted socket gets a 60-second read timeout.
        return newServerSocket.accept()?.apply {
            soTimeout = 60000
            tcpNoDelay = true
            keepAlive = true
        }
    }
}
