/*
 * Extension helpers that close a ByteWriteChannel without a cause and write a whole byte array to
 * it.
 */
package unnamed

fun ByteWriteChannel.closeQuietly(): Boolean = this.close(null)

suspend fun ByteWriteChannel.writeAll(bytes: ByteArray) {
    this.writeBytes(bytes, 0, bytes.size)
}
