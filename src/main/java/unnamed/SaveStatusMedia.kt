/*
 * A media item tied to a directory string. Its id comes from a process-wide counter, so instances
 * are numbered from 0 in the order they are created.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger

class SaveStatusMedia(
    type: Int,
    name: String,
    length: Long?,
    val directory: String,
) : MediaItem(idCounter.getAndIncrement(), type, name, length) {

    fun getParentPath(): String = directory

    override fun toString(): String {
        return "SaveStatusMedia(id=${id()}, directory='${directory}, type=${type()}, name='${name()}')"
    }

    companion object {
        private val idCounter = AtomicInteger(0)
    }

}

/**
 * The saved-list view model's name for a saved status.
 */
typealias DownloadedItem = SaveStatusMedia
