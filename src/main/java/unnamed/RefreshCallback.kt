package unnamed

/** Told when something it shows has changed and should be read again. */
fun interface RefreshCallback {
    fun onRefresh()
}
