package unnamed

/**
 * One file to send: its source (a path, or a content Uri string on API 30+), its size, the
 * receiver's path below API 30 and the receiver's document path on API 30+ ("%2F"-separated).
 */
data class FileModel(
    val path: String,
    val size: Long,
    val target: String,
    val targetR: String
)
