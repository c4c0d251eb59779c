package unnamed

/**
 * State of a [BaseSocketConnection]: Connecting from connect() until the socket is open, then
 * Connected, and DisConnected before connect() and once the connection has closed.
 */
enum class ConnectionState {
    Connecting,
    Connected,
    DisConnected
}
