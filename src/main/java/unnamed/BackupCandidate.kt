package unnamed

import java.io.File

/**
 * A backup database found in one folder, with its modification time and the media folder that
 * belongs to it; the newest candidate wins.
 */
class BackupCandidate(
    val lastModified: Long,
    val file: File?,
    val attachment: String?
)
