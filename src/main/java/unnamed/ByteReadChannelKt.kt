package unnamed

/**
 * Cancel channel without a cause
 */
fun ByteReadChannel.cancelChannel(): Boolean = this.cancel(null)

/**
 * Copy up to [limit] bytes to [dst], then close [dst].
 */
suspend fun ByteReadChannel.copyAndClose(dst: ByteWriteChannel, limit: Long = Long.MAX_VALUE): Long {
    return copyTo(dst, limit).also {
        dst.closeQuietly()
    }
}

/**
 * Discard all remaining bytes
 */
suspend fun ByteReadChannel.awaitRemaining(): Long = this.discard(Long.MAX_VALUE)

/**
 * Read bytes into specified [dst] buffer
 * @return number of bytes has been copied
 */
suspend fun ByteReadChannel.readIntoArray(dst: ByteArray): Int = this.readAvailable(dst, 0, dst.size)
