package unnamed

open class NoOpFetchListener : UpFetchListenerProvider {
    public override fun setOnUpFetchListener(listener: FetchListener?) {
    }

    public fun onProgress(progress: Int) {
    }
}
