package unnamed

/**
 * Connection events of a [BaseSocketConnection], called on the connection's own threads.
 */
interface SocketCallback {
    fun onConnected()
    fun onDisconnected()
    fun onError(message: String?)
}
