package unnamed

interface ByteCountListener {
    fun onBytes(progressBytes: Long)
}
