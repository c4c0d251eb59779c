package unnamed

/**
 * Answer of [VersionApi.requestLatestVersion]: -1 when there is no newer version (or no answer),
 * otherwise the index of the first version part the server's version is higher in.
 */
interface VersionCallback {
    fun onResult(result: Int)
}
