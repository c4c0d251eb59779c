/*
 * Holds transfer settings; enabled, maxBytes and retryCount are fixed, while the rest can be
 * changed.
 */
package unnamed

class TransferConfig {
    val enabled: Boolean = false
    var maxCount: Int = 100
    var connectTimeout: Long = 1000 * 5
    var threadCount: Int = 20
    var readTimeout: Long = 1000 * 5
    val maxBytes: Long = Long.MAX_VALUE
    val retryCount: Int = 1
}
