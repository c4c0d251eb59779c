package unnamed

/**
 * Writes queued packets to a connection's output stream on its own thread (see [StreamWriter]).
 */
interface PacketWriter {
    fun start()
    fun write(bs: ByteArray?)
    fun close()
}
