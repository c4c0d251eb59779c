/*
 * Returns tw() when useWebSocket is true, otherwise fr0().
 */
package unnamed

fun createSession(useWebSocket: Boolean): cd =
    if (useWebSocket) tw() else fr0()
