/*
 * Holds an immutable IP address and port pair for a server.
 */
package unnamed

class ServerEndpoint constructor(
    val ip: String,
    val port: Int
)
