package unnamed

import android.content.Context
import java.net.Socket

class SocketCreator(context: Context) : BaseSocketConnection(context) {
    override fun shouldBypassProxy(): Boolean {
        return false
    }

    override fun createSocket(socketAddress: ServerEndpoint): Socket {
        Thread.sleep(300L)

        return Socket(socketAddress.ip, socketAddress.port).apply {
            soTimeout = 60000
            tcpNoDelay = true
            keepAlive = true
        }
    }
}
