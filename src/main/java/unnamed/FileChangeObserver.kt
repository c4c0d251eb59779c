/*
 * Watches a directory and keeps the repository's per-type status lists in step with the files that
 * appear there or leave it. After each change it pushes the list for that type, and list 0, to any
 * channel registered for them. Channels are kept in a map keyed by type, so registering a type
 * again replaces its channel.
 */
package unnamed

import android.os.FileObserver
import com.dalnonia.transfer.ICareFoneApp
import kotlinx.coroutines.channels.SendChannel

class FileChangeObserver(
    @JvmField val repository: FileRepository, @JvmField val directory: String
) : FileObserver(directory) {

    @JvmField
    val channels: HashMap<Int, SendChannel<ArrayList<MediaFile>>> =
        HashMap(4)

    fun register(flow: SendChannel<ArrayList<MediaFile>>, type: Int) {
        this.channels[type] = flow
    }

    fun unregister(type: Int) {
        this.channels.remove(type)
    }

    override fun onEvent(event: Int, path: String?) {
        // An event without a path has nothing to match against the lists, so it is dropped.
        path ?: return
        if ((event and CREATE) == CREATE || (event and MOVED_TO) == MOVED_TO) {
            val type = repository.filePathType(path)
            // This return leaves onEvent itself, so a name already in its type's list is never
            // added twice.
            repository.getStatusesByType(type).forEach {
                if (path == it.name) return
            }
            val dir = repository.getStatusDir()
            dir ?: return
            // If the status directory, the file or its uri is missing, nothing is added.
            val file = dir.findFile(path)
            file ?: return
            val uri = file.uri ?: return
            // only types 2 and 3 carry a duration
            val duration =
                if (type == 2 || type == 3) {
                    repository.getDurationFromUri(
                        ICareFoneApp.getInstance()!!, uri
                    )
                } else null
            val mediaFile =
                MediaFile(type, path, duration, uri, false, System.currentTimeMillis())
            // list 0 collects files of every type
            repository.getStatusesByType(0).add(0, mediaFile)
            // New entries go to the front of both lists, so each list stays newest first.
            repository.getStatusesByType(type).add(0, mediaFile)
            val flow = channels[type]
            // trySend never suspends, and a channel that cannot take the list right now misses
            // this update.
            flow?.trySend(repository.getStatusesByType(type))
            val allFlow = channels[0]
            allFlow?.trySend(repository.getStatusesByType(0))
        } else if ((event and DELETE) == DELETE || (event and MOVED_FROM) == MOVED_FROM) {
            // A file deleted from, or moved out of, the directory leaves its lists.
            val type = repository.filePathType(path)
            // Only the first entry with a matching name is removed from each list.
            val allIterator = repository.getStatusesByType(0).iterator()
            while (allIterator.hasNext()) {
                if (allIterator.next().name == path) {
                    allIterator.remove()
                    break
                }
            }
            val typeIterator = repository.getStatusesByType(type).iterator()
            while (typeIterator.hasNext()) {
                if (typeIterator.next().name == path) {
                    typeIterator.remove()
                    break
                }
            }
            val allFlow = channels[0]
            allFlow?.trySend(repository.getStatusesByType(0))
            val flow = channels[type]
            flow?.trySend(repository.getStatusesByType(type))
        }

    }

}
