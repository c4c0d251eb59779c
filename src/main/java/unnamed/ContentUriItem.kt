package unnamed

import android.net.Uri
import java.util.concurrent.atomic.AtomicInteger

/**
 * A status file in the messenger's status folder, read through its document Uri. isDownloaded is
 * true while a copy of it sits in the app's saved folder; time is its last-modified time.
 */
class ContentUriItem(
    type: Int,
    name: String,
    duration: Long?,
    @get:JvmName("uriValue") val uri: Uri,
    var isDownloaded: Boolean,
    val time: Long,
) : MediaItem(idCounter.getAndIncrement(), type, name, duration) {

    fun getUri(): Uri = uri

    /**
     * What a row shows beyond its id, so a list diff rebinds a row whose download state changed.
     */
    fun contentKey(): String = "$name|$time|$isDownloaded"

    override fun toString(): String {
        return "ContentUriItem(id=${id()}, type=$type, name='$name', downloaded=$isDownloaded)"
    }

    companion object {
        private val idCounter = AtomicInteger(0)
    }
}

/**
 * The folder watcher's name for a status file.
 */
typealias MediaFile = ContentUriItem
