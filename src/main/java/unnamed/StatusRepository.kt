package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The messenger's statuses, read from the folder tree the user granted
 * (Android/media/com.whatsapp/WhatsApp/Media/.Statuses), and the copies saved from them into the
 * app's own folder.
 *
 * Lists are kept per type: 0 all, 1 image, 2 video, 3 audio. Each list object stays the same for
 * the whole process and is refilled in place, because screens and the folder watcher hold it.
 *
 * The batch flows report: Int.MIN_VALUE or total first (a progress dialog for total items opens),
 * then the id of each item done (>= 0), then -3 when every item went well or -4 when some failed,
 * and last -1, which leaves selection mode. -2 alone means nothing was selected, so nothing ran.
 */
object StatusRepository {

    val instance: StatusRepository get() = this

    private const val PREFS_NAME = "DirPermission"
    private const val KEY_TREE = "uriTree"
    private const val SAVED_FOLDER = "SavedStatus"
    private const val FILE_AUTHORITY = ".statusprovider"

    /**
     * Where the status folder sits under the shared storage root, the current layout first.
     */
    private val STATUS_PATHS = listOf(
        "Android/media/com.whatsapp/WhatsApp/Media/.Statuses",
        "WhatsApp/Media/.Statuses",
    )

    private val TAB_LABELS = arrayOf("All", "Pic", "Video", "Audio")

    private val statuses = Array(4) { ArrayList<ContentUriItem>() }
    private val unsaved = Array(4) { ArrayList<ContentUriItem>() }
    private val downloaded = Array(4) { ArrayList<SaveStatusMedia>() }

    private var statusDir: DocumentFile? = null
    private var observer: FileChangeObserver? = null

    /**
     * The folder tree the user granted, as saved under DirPermission/uriTree, or null before any
     * grant.
     */
    fun getStatusDirectory(context: Context): Uri? {
        val tree = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_TREE, null)
        return tree?.let { Uri.parse(it) }
    }

    /**
     * The status folder found by the last listing.
     */
    fun getStatusDir(): DocumentFile? = statusDir

    fun getStatusesByType(type: Int): ArrayList<ContentUriItem> = statuses[type]

    /**
     * The statuses of this type that have no saved copy yet.
     */
    fun getVisibleStatuses(type: Int): ArrayList<ContentUriItem> {
        val list = unsaved[type]
        list.clear()
        statuses[type].filterTo(list) { !it.isDownloaded }
        return list
    }

    fun getDownloadedByType(type: Int): ArrayList<SaveStatusMedia> = downloaded[type]

    /**
     * The media type of a file by its extension: 2 video, 3 audio, 1 anything else (images).
     */
    fun filePathType(path: String): Int {
        return when (path.substringAfterLast('.', "").lowercase()) {
            "mp4", "3gp", "mkv", "webm", "mov" -> 2
            "opus", "mp3", "m4a", "aac", "ogg", "amr", "wav" -> 3
            else -> 1
        }
    }

    fun getDurationFromUri(context: Context, uri: Uri): Long? {
        return readDuration { it.setDataSource(context, uri) }
    }

    /**
     * Reads the status folder of the granted tree and emits the list of the given type.
     */
    fun listStatuses(context: Context, treeUri: Uri, type: Int): Flow<ArrayList<ContentUriItem>> = flow {
        loadStatuses(context, treeUri)
        emit(statuses[type])
    }

    /**
     * Reads the status folder again; true when it holds any status.
     */
    suspend fun refreshList(context: Context): Boolean {
        val treeUri = getStatusDirectory(context) ?: return false
        loadStatuses(context, treeUri)
        return statuses[0].isNotEmpty()
    }

    /**
     * Statuses of this type as the folder watcher adds and removes them.
     */
    fun watchStatuses(type: Int): Flow<ArrayList<ContentUriItem>> = callbackFlow {
        val watcher = observer
        if (watcher == null) close() else watcher.register(channel, type)
        awaitClose {
            if (watcher != null && watcher.channels[type] === channel) watcher.unregister(type)
        }
    }

    fun deselectAllStatuses() {
        statuses[0].forEach { it.isSelected = false }
    }

    /**
     * Saves a copy of the status at index of the type's list; its id, or -1 on failure.
     */
    suspend fun copyFile(type: Int, index: Int, context: Context): Int {
        val item = statuses[type].getOrNull(index) ?: return -1
        return if (saveCopy(context, item)) item.id() else -1
    }

    /**
     * Saves a copy of every selected status of the type.
     */
    fun copyFileBatch(context: Context, type: Int): Flow<Int> = flow {
        val selected = statuses[type].filter { it.isSelected }
        if (selected.isEmpty()) {
            emit(-2)
            return@flow
        }
        emit(Int.MIN_VALUE or selected.size)
        var failed = 0
        for (item in selected) {
            if (saveCopy(context, item)) emit(item.id()) else failed++
        }
        emit(if (failed == 0) -3 else -4)
        emit(-1)
    }

    /**
     * Reads the saved folder and returns the saved list of the type.
     */
    suspend fun getSavedFileList(context: Context, type: Int): ArrayList<SaveStatusMedia> {
        loadSaved(context)
        return downloaded[type]
    }

    /**
     * Reads the saved folder again; true when it holds any saved status.
     */
    suspend fun refreshSavedFileList(context: Context): Boolean {
        loadSaved(context)
        return downloaded[0].isNotEmpty()
    }

    fun trackDownloadedView(context: Context, type: Int) {
        Analytics.logEventWithValue(context, "Downloaded_View", TAB_LABELS[type])
    }

    fun deselectAllDownloaded() {
        downloaded[0].forEach { it.isSelected = false }
    }

    /**
     * Opens the share sheet for the saved status at index; its id, or -1 on failure.
     */
    fun shareFile(type: Int, activity: Activity, index: Int): Int {
        val item = downloaded[type].getOrNull(index) ?: return -1
        return try {
            val intent = Intent(Intent.ACTION_SEND)
                .setType(mimeType(item.type()))
                .putExtra(Intent.EXTRA_STREAM, contentUri(activity, item))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(intent, null))
            item.id()
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * Copies the saved status at index into the public pictures or music folder; its id, or -1.
     */
    suspend fun exportFile(type: Int, context: Context, index: Int): Int {
        val item = downloaded[type].getOrNull(index) ?: return -1
        return if (export(context, item)) item.id() else -1
    }

    /**
     * Deletes the saved copy at index and drops it from the saved lists; its id, or -1.
     */
    suspend fun deleteFile(type: Int, index: Int): Int {
        val item = downloaded[type].getOrNull(index) ?: return -1
        return if (delete(item)) item.id() else -1
    }

    fun shareBatch(activity: Activity, type: Int): Flow<Int> = flow {
        val selected = downloaded[type].filter { it.isSelected }
        if (selected.isEmpty()) {
            emit(-2)
            return@flow
        }
        val shared = try {
            val uris = ArrayList<Uri>(selected.map { contentUri(activity, it) })
            val mime = selected.map { mimeType(it.type()) }.distinct().singleOrNull() ?: "*/*"
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType(mime)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(intent, null))
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        emit(if (shared) -3 else -4)
        emit(-1)
    }

    fun exportBatch(activity: Activity, type: Int): Flow<Int> = flow {
        val selected = downloaded[type].filter { it.isSelected }
        if (selected.isEmpty()) {
            emit(-2)
            return@flow
        }
        emit(Int.MIN_VALUE or selected.size)
        var failed = 0
        for (item in selected) {
            if (export(activity, item)) emit(item.id()) else failed++
        }
        emit(if (failed == 0) -3 else -4)
        emit(-1)
    }

    fun deleteFileBatch(type: Int): Flow<Int> = flow {
        val selected = downloaded[type].filter { it.isSelected }
        if (selected.isEmpty()) {
            emit(-2)
            return@flow
        }
        emit(Int.MIN_VALUE or selected.size)
        var failed = 0
        for (item in selected) {
            if (delete(item)) emit(item.id()) else failed++
        }
        emit(if (failed == 0) -3 else -4)
        emit(-1)
    }

    /**
     * Refills the status lists from the folder. Items already listed are kept, with their ids and
     * selection, while their file is unchanged.
     */
    private suspend fun loadStatuses(context: Context, treeUri: Uri) {
        val known = statuses[0].associateBy { it.name }
        val items = withContext(Dispatchers.IO) {
            val dir = findStatusFolder(context, treeUri)
            val savedNames = savedFolder(context).list()?.toHashSet() ?: HashSet()
            dir?.listFiles().orEmpty()
                .filter { it.isFile && it.name?.startsWith(".") == false }
                .sortedByDescending { it.lastModified() }
                .map { file ->
                    val name = file.name!!
                    val old = known[name]
                    if (old != null && old.time == file.lastModified()) {
                        old.also { it.isDownloaded = savedNames.contains(name) }
                    } else {
                        val type = filePathType(name)
                        val duration = if (type == 2 || type == 3) getDurationFromUri(context, file.uri) else null
                        ContentUriItem(type, name, duration, file.uri, savedNames.contains(name), file.lastModified())
                    }
                }
        }
        for (type in statuses.indices) {
            statuses[type].clear()
            items.filterTo(statuses[type]) { type == 0 || it.type == type }
        }
    }

    /**
     * Walks the granted tree down to the status folder and starts watching it.
     */
    private fun findStatusFolder(context: Context, treeUri: Uri): DocumentFile? {
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return null
        // The granted folder as a path under the storage root: "" for the root itself.
        val rootPath = DocumentsContract.getTreeDocumentId(treeUri).substringAfter(':', "").trim('/')
        for (path in STATUS_PATHS) {
            val rest = when {
                rootPath.isEmpty() -> path
                path == rootPath -> ""
                path.startsWith("$rootPath/") -> path.removePrefix("$rootPath/")
                else -> continue
            }
            var dir: DocumentFile? = root
            for (segment in rest.split('/')) {
                if (segment.isNotEmpty()) dir = dir?.findFile(segment)
            }
            if (dir != null && dir.isDirectory) {
                statusDir = dir
                watchFolder(File(Environment.getExternalStorageDirectory(), path).absolutePath)
                return dir
            }
        }
        return null
    }

    private fun watchFolder(path: String) {
        // A folder gone since the lookup (deleted meanwhile) has nothing to watch.
        if (observer?.directory == path || !File(path).isDirectory) return
        observer?.stopWatching()
        observer = FileChangeObserver(this, path).also { it.startWatching() }
    }

    private suspend fun loadSaved(context: Context) {
        val known = downloaded[0].associateBy { it.name }
        val items = withContext(Dispatchers.IO) {
            savedFolder(context).listFiles().orEmpty()
                .filter { it.isFile && !it.name.startsWith(".") }
                .sortedByDescending { it.lastModified() }
                .map { file ->
                    known[file.name] ?: filePathType(file.name).let { type ->
                        val length = if (type == 2 || type == 3) {
                            readDuration { it.setDataSource(file.absolutePath) }
                        } else null
                        SaveStatusMedia(type, file.name, length, file.parent!!)
                    }
                }
        }
        for (type in downloaded.indices) {
            downloaded[type].clear()
            items.filterTo(downloaded[type]) { type == 0 || it.type == type }
        }
    }

    private suspend fun saveCopy(context: Context, item: ContentUriItem): Boolean {
        val copied = withContext(Dispatchers.IO) {
            val target = File(savedFolder(context), item.name)
            try {
                context.contentResolver.openInputStream(item.uri)?.use { input ->
                    target.outputStream().use { input.copyTo(it) }
                    true
                } ?: false
            } catch (e: Exception) {
                e.printStackTrace()
                target.delete()
                false
            }
        }
        if (copied) item.isDownloaded = true
        return copied
    }

    private suspend fun export(context: Context, item: SaveStatusMedia): Boolean {
        return withContext(Dispatchers.IO) {
            val saver: MediaFileSaver = MediaFileSaverImpl()
            val file = File(item.directory, item.name)
            when (item.type()) {
                2 -> saver.saveVideo(context, file, item.name)
                3 -> saver.saveAudio(context, file, item.name)
                else -> saver.saveImage(context, file, item.name)
            }
        }
    }

    private suspend fun delete(item: SaveStatusMedia): Boolean {
        val deleted = withContext(Dispatchers.IO) { File(item.directory, item.name).delete() }
        if (deleted) {
            downloaded.forEach { it.remove(item) }
            statuses[0].forEach { if (it.name == item.name) it.isDownloaded = false }
        }
        return deleted
    }

    private fun savedFolder(context: Context): File {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, SAVED_FOLDER).apply { mkdirs() }
    }

    private fun contentUri(context: Context, item: SaveStatusMedia): Uri {
        return FileProvider.getUriForFile(
            context, context.packageName + FILE_AUTHORITY, File(item.directory, item.name)
        )
    }

    private fun mimeType(type: Int): String = when (type) {
        2 -> "video/*"
        3 -> "audio/*"
        else -> "image/*"
    }

    private fun readDuration(setSource: (MediaMetadataRetriever) -> Unit): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            setSource(retriever)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (e: Exception) {
            null
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }
}

/**
 * The folder watcher's name for the repository it feeds.
 */
typealias FileRepository = StatusRepository
