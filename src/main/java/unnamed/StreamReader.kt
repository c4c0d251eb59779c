package unnamed

/**
 * Reads frames from a connection's input stream on its own thread (see [ConnectionReader]).
 */
interface StreamReader {
    fun startReader()
    fun closeReader()
}
