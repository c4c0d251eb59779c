package unnamed

/**
 * Progress of a send by [FileSender]: the total size first, then the current file's percent and
 * the overall percent with the speed in bytes per second (-1 until a second has been measured),
 * and at the end either the bytes sent with the average speed, or a failure.
 */
interface TransferListener {
    fun onStarted(totalBytes: Long)
    fun onProgressChanged(progress: Int)
    fun onUpdate(progress: Int, speed: Long)
    fun onCompleted(totalBytes: Long, averageSpeed: Long)
    fun onFailed()
}
