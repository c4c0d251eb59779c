/*
 * Totals the byte size and file count of a messenger's media subfolders for each category (gifs,
 * audio, documents, images, stickers, video, notes) and publishes them through LiveData for a
 * screen to observe. There are two entry points, and each picks folders by the messenger stored in
 * AppPrefs. scanMediaTree walks a Storage Access Framework tree with DocumentFile, while
 * scanMessengerFolder walks plain java.io.File paths. Each matched category goes to
 * scanDocumentFiles or scanFiles, which launch a coroutine on the IO dispatcher and recurse
 * through countDocumentFiles or countFiles. Those methods add into atomic counters shared down the
 * recursion and post running totals after every entry, so observers see values grow as the scan
 * proceeds.
 */
package com.dalnonia.transfer.android.vm

import android.app.Application
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppPrefs
import unnamed.MediaFolder
import unnamed.MessengerType
import unnamed.PermissionChecker
import unnamed.WhatsAppStorageHelper
import unnamed.arrayToList

/**
 * ViewModel holding one size and one count LiveData per media category. The scan methods fill
 * them, and a field stays unset until a scan posts to it.
 */
class DataDisplayVM(application: Application) : AndroidViewModel(application) {

    /**
     * Byte totals per category, posted from background threads with postValue. In the DocumentFile
     * path, a category whose folders are all missing never receives a value.
     */
    val gifSize: MutableLiveData<Long> = MutableLiveData()
    val audioSize: MutableLiveData<Long> = MutableLiveData()
    val documentSize: MutableLiveData<Long> = MutableLiveData()
    val imagesSize: MutableLiveData<Long> = MutableLiveData()
    val stickerSize: MutableLiveData<Long> = MutableLiveData()
    val videoSize: MutableLiveData<Long> = MutableLiveData()
    val notesSize: MutableLiveData<Long> = MutableLiveData()

    /**
     * File counts paired with the size fields above. Files named .nomedia are left out of both
     * counts and sizes.
     */
    val gifCount: MutableLiveData<Int> = MutableLiveData()
    val audioCount: MutableLiveData<Int> = MutableLiveData()
    val documentCount: MutableLiveData<Int> = MutableLiveData()
    val imagesCount: MutableLiveData<Int> = MutableLiveData()
    val stickerCount: MutableLiveData<Int> = MutableLiveData()
    val videoCount: MutableLiveData<Int> = MutableLiveData()
    val notesCount: MutableLiveData<Int> = MutableLiveData()

    /**
     * Resolves the selected messenger's Media directory inside the granted tree and starts one
     * background scan per recognised subfolder. It returns once the coroutines are launched, and
     * results arrive later through the LiveData fields.
     */
    fun scanMediaTree() {
        // The stored tree URI is parsed, and DocumentFile.fromTreeUri gives the root of that tree;
        // every lookup below starts from this root.
        val mediaStorage = PermissionChecker.getTreeUri(getApplication())
        val root: DocumentFile? = DocumentFile.fromTreeUri(getApplication(), Uri.parse(mediaStorage))
        // Only the three listed messenger names are handled. Any other stored value leaves every
        // LiveData untouched.
        when (AppPrefs.getLazyInstance().getSendApp(getApplication())) {
            MessengerType.WhatsApp.appName -> {
                // findFile searches one level by display name and returns null when nothing
                // matches. A missing level anywhere in the chain therefore makes whatsDir null and
                // skips the scan.
                val whatsDir = root?.findFile("com.whatsapp")?.findFile("WhatsApp")?.findFile("Media")
                if (whatsDir != null) {
                    val list = whatsDir.listFiles()
                    list?.forEach {
                        val folder = it.name
                        // Subfolders whose names match no category are ignored. Each match scans
                        // just that one folder, so its totals start from zero.
                        when (folder) {
                            MediaFolder.WHATSAPP_GIF.folderName -> {
                                scanDocumentFiles(arrayToList(it), gifSize, gifCount)
                            }
                            MediaFolder.WHATSAPP_AUDIO.folderName -> {
                                scanDocumentFiles(arrayToList(it), audioSize, audioCount)
                            }
                            MediaFolder.WHATSAPP_DOCUMENT.folderName -> {
                                scanDocumentFiles(arrayToList(it), documentSize, documentCount)
                            }
                            MediaFolder.WHATSAPP_IMAGES.folderName -> {
                                scanDocumentFiles(arrayToList(it), imagesSize, imagesCount)
                            }
                            MediaFolder.WHATSAPP_STICKER.folderName -> {
                                scanDocumentFiles(arrayToList(it), stickerSize, stickerCount)
                            }
                            MediaFolder.WHATSAPP_VIDEO.folderName -> {
                                scanDocumentFiles(arrayToList(it), videoSize, videoCount)
                            }
                            MediaFolder.WHATSAPP_NOTES.folderName -> {
                                scanDocumentFiles(arrayToList(it), notesSize, notesCount)
                            }
                        }
                    }
                }
            }
            // Same dispatch as the branch above, but it uses the WABUSINESS_ folder names under
            // the business package's own Media directory.
            MessengerType.WABusiness.appName -> {
                val whatsDir = root?.findFile("com.whatsapp.w4b")?.findFile(
                    "WhatsApp Business")?.findFile(
                    "Media")
                if (whatsDir != null) {
                    val list = whatsDir.listFiles()
                    list?.forEach {
                        when (it.name) {
                            MediaFolder.WABUSINESS_GIF.folderName -> {
                                scanDocumentFiles(arrayToList(it), gifSize, gifCount)
                            }
                            MediaFolder.WABUSINESS_AUDIO.folderName -> {
                                scanDocumentFiles(arrayToList(it), audioSize, audioCount)
                            }
                            MediaFolder.WABUSINESS_DOCUMENT.folderName -> {
                                scanDocumentFiles(arrayToList(it), documentSize, documentCount)
                            }
                            MediaFolder.WABUSINESS_IMAGES.folderName -> {
                                scanDocumentFiles(arrayToList(it), imagesSize, imagesCount)
                            }
                            MediaFolder.WABUSINESS_STICKER.folderName -> {
                                scanDocumentFiles(arrayToList(it), stickerSize, stickerCount)
                            }
                            MediaFolder.WABUSINESS_VIDEO.folderName -> {
                                scanDocumentFiles(arrayToList(it), videoSize, videoCount)
                            }
                            MediaFolder.WABUSINESS_NOTES.folderName -> {
                                scanDocumentFiles(arrayToList(it), notesSize, notesCount)
                            }
                        }
                    }
                }
            }
            MessengerType.GBWhatsApp.appName -> {
                // Both media folders live inside the GBWhatsApp package directory
                val gbPackageDir = root?.findFile("com.gbwhatsapp")
                val gbWhatsDir = gbPackageDir?.findFile("GBWhatsApp")?.findFile("Media")
                // This WhatsApp/Media path is looked up inside gbPackageDir, not at the tree root.
                val whatsDir = gbPackageDir?.findFile("WhatsApp")?.findFile("Media")

                // Each category sums both folders into one total. For example, a GB gif folder
                // with 3 files and 300 bytes, followed by a WhatsApp gif folder with 2 files and
                // 200 bytes, ends at 5 files and 500 bytes. A folder that findFile cannot find is
                // passed as null and skipped by scanDocumentFiles.
                scanDocumentFiles(arrayToList(
                    gbWhatsDir?.findFile(MediaFolder.GBWHATSAPP_GIF.folderName),
                    whatsDir?.findFile(MediaFolder.WHATSAPP_GIF.folderName),
                ), gifSize, gifCount)

                scanDocumentFiles(arrayToList(
                    gbWhatsDir?.findFile(MediaFolder.GBWHATSAPP_AUDIO.folderName),
                    whatsDir?.findFile(MediaFolder.WHATSAPP_AUDIO.folderName)
                ), audioSize, audioCount)

                scanDocumentFiles(arrayToList(
                    gbWhatsDir?.findFile(MediaFolder.GBWHATSAPP_DOCUMENT.folderName),
                    whatsDir?.findFile(MediaFolder.WHATSAPP_DOCUMENT.folderName)
                ), documentSize, documentCount)

                scanDocumentFiles(arrayToList(
                    gbWhatsDir?.findFile(MediaFolder.GBWHATSAPP_IMAGES.folderName),
                    whatsDir?.findFile(MediaFolder.WHATSAPP_IMAGES.folderName)
                ), imagesSize, imagesCount)

                scanDocumentFiles(arrayToList(
                    gbWhatsDir?.findFile(MediaFolder.GBWHATSAPP_STICKER.folderName),
                    whatsDir?.findFile(MediaFolder.WHATSAPP_STICKER.folderName)
                ), stickerSize, stickerCount)

                scanDocumentFiles(arrayToList(
                    gbWhatsDir?.findFile(MediaFolder.GBWHATSAPP_VIDEO.folderName),
                    whatsDir?.findFile(MediaFolder.WHATSAPP_VIDEO.folderName)
                ), videoSize, videoCount)

                scanDocumentFiles(arrayToList(
                    gbWhatsDir?.findFile(MediaFolder.GBWHATSAPP_NOTES.folderName),
                    whatsDir?.findFile(MediaFolder.WHATSAPP_NOTES.folderName)
                ), notesSize, notesCount)
            }
        }
    }

    /**
     * Path-based counterpart of scanMediaTree. For the first two messengers it lists the given
     * folder and matches its children by name. The GB branch does not use folder's value and takes
     * both media paths from WhatsAppStorageHelper.
     */
    fun scanMessengerFolder(folder: String?) {
        // A null or empty path stops here, so nothing is posted to any LiveData.
        if (folder == null || folder.isEmpty()) return
        when (AppPrefs.getLazyInstance().getSendApp(getApplication())) {
            MessengerType.WhatsApp.appName -> {
                // File.listFiles returns null when the path is not a listable directory, and the
                // safe call then skips the scan.
                val whatsDir = File(folder).listFiles()
                whatsDir?.forEach {
                    val name = it.name
                    when {
                        name == MediaFolder.WHATSAPP_GIF.folderName -> {
                            scanFiles(arrayToList(it), gifSize, gifCount)
                        }
                        name == MediaFolder.WHATSAPP_AUDIO.folderName -> {
                            scanFiles(arrayToList(it), audioSize, audioCount)
                        }
                        name == MediaFolder.WHATSAPP_DOCUMENT.folderName -> {
                            scanFiles(arrayToList(it), documentSize, documentCount)
                        }
                        name == MediaFolder.WHATSAPP_IMAGES.folderName -> {
                            scanFiles(arrayToList(it), imagesSize, imagesCount)
                        }
                        name == MediaFolder.WHATSAPP_STICKER.folderName -> {
                            scanFiles(arrayToList(it), stickerSize, stickerCount)
                        }
                        name == MediaFolder.WHATSAPP_VIDEO.folderName -> {
                            scanFiles(arrayToList(it), videoSize, videoCount)
                        }
                        name == MediaFolder.WHATSAPP_NOTES.folderName -> {
                            scanFiles(arrayToList(it), notesSize, notesCount)
                        }
                    }
                }
            }
            MessengerType.WABusiness.appName -> {
                val whatsDir = File(folder).listFiles()
                whatsDir?.forEach {
                    val name = it.name
                    when {
                        name == MediaFolder.WABUSINESS_GIF.folderName -> {
                            scanFiles(arrayToList(it), gifSize, gifCount)
                        }
                        name == MediaFolder.WABUSINESS_AUDIO.folderName -> {
                            scanFiles(arrayToList(it), audioSize, audioCount)
                        }
                        name == MediaFolder.WABUSINESS_DOCUMENT.folderName -> {
                            scanFiles(arrayToList(it), documentSize, documentCount)
                        }
                        name == MediaFolder.WABUSINESS_IMAGES.folderName -> {
                            scanFiles(arrayToList(it), imagesSize, imagesCount)
                        }
                        name == MediaFolder.WABUSINESS_STICKER.folderName -> {
                            scanFiles(arrayToList(it), stickerSize, stickerCount)
                        }
                        name == MediaFolder.WABUSINESS_VIDEO.folderName -> {
                            scanFiles(arrayToList(it), videoSize, videoCount)
                        }
                        name == MediaFolder.WABUSINESS_NOTES.folderName -> {
                            scanFiles(arrayToList(it), notesSize, notesCount)
                        }
                    }
                }
            }
            MessengerType.GBWhatsApp.appName -> {
                val gdPath = WhatsAppStorageHelper.getGbWhatsAppMediaPath(getApplication())
                val gbWhatsDir = File(gdPath)

                val wPath = WhatsAppStorageHelper.getWhatsAppMediaPath(getApplication())
                val whatsDir = File(wPath)

                // These File objects are built whether or not the folders exist. For a missing
                // folder, countFiles adds nothing but still posts the running totals, so unlike
                // the DocumentFile path a wholly missing category reports 0 rather than staying
                // unset.
                scanFiles(arrayToList(
                    File(gbWhatsDir, MediaFolder.GBWHATSAPP_GIF.folderName),
                    File(whatsDir, MediaFolder.WHATSAPP_GIF.folderName),
                ), gifSize, gifCount)

                scanFiles(arrayToList(
                    File(gbWhatsDir, MediaFolder.GBWHATSAPP_AUDIO.folderName),
                    File(whatsDir, MediaFolder.WHATSAPP_AUDIO.folderName)
                ), audioSize, audioCount)

                scanFiles(arrayToList(
                    File(gbWhatsDir, MediaFolder.GBWHATSAPP_DOCUMENT.folderName),
                    File(whatsDir, MediaFolder.WHATSAPP_DOCUMENT.folderName)
                ), documentSize, documentCount)

                scanFiles(arrayToList(
                    File(gbWhatsDir, MediaFolder.GBWHATSAPP_IMAGES.folderName),
                    File(whatsDir, MediaFolder.WHATSAPP_IMAGES.folderName)
                ), imagesSize, imagesCount)

                scanFiles(arrayToList(
                    File(gbWhatsDir, MediaFolder.GBWHATSAPP_STICKER.folderName),
                    File(whatsDir, MediaFolder.WHATSAPP_STICKER.folderName)
                ), stickerSize, stickerCount)

                scanFiles(arrayToList(
                    File(gbWhatsDir, MediaFolder.GBWHATSAPP_VIDEO.folderName),
                    File(whatsDir, MediaFolder.WHATSAPP_VIDEO.folderName)
                ), videoSize, videoCount)

                scanFiles(arrayToList(
                    File(gbWhatsDir, MediaFolder.GBWHATSAPP_NOTES.folderName),
                    File(whatsDir, MediaFolder.WHATSAPP_NOTES.folderName)
                ), notesSize, notesCount)
            }
        }
    }

    /**
     * Scans the given folders in order inside one coroutine and accumulates a single total across
     * all of them.
     */
    fun scanFiles(folders: List<File>, size: MutableLiveData<Long>, count: MutableLiveData<Int>) {
        // Each call launches its own coroutine on Dispatchers.IO within viewModelScope. The scan
        // is therefore cancelled when the ViewModel is cleared, and scans for different categories
        // may overlap in time.
        viewModelScope.launch(Dispatchers.IO) {
            var sizeStore = 0L
            var countStore = 0
            // Running totals are carried over from one folder to the next
            folders.forEach {
                // New counters are seeded with the previous folder's totals, so countFiles
                // continues from them. Reading the counters back afterwards hands the sum on to
                // the next folder.
                val sizeCounter = AtomicLong(sizeStore)
                val countCounter = AtomicInteger(countStore)
                countFiles(it, size, sizeCounter, count, countCounter)
                sizeStore = sizeCounter.get()
                countStore = countCounter.get()
            }
        }
    }

    /**
     * Recursively adds the length of every non-directory under folder to count and increments
     * countRaw once per such file. count is posted to size, and countRaw to countLive. The atomics
     * are passed down the recursion so every level adds to the same counters.
     */
    fun countFiles(folder: File, size: MutableLiveData<Long>, count: AtomicLong, countLive: MutableLiveData<Int>, countRaw: AtomicInteger) {
        // A non-directory is the base case, and a directory recurses into its children. An empty
        // directory adds nothing but still posts the current totals.
        if (!folder.isDirectory) {
            // The exists check stops a path that was never created from counting as a zero-length
            // file and raising the file count.
            if (".nomedia" != folder.name && folder.exists()) {
                count.addAndGet(folder.length())
                countRaw.incrementAndGet()
            }
        } else {
            // Children that cannot be listed give null and are skipped.
            folder.listFiles()?.forEach { sub ->
                countFiles(sub, size, count, countLive, countRaw)
            }
        }
        // Posting after every entry, not only at the end, lets observers watch the totals rise. If
        // several values are posted before the main thread runs, postValue delivers only the
        // latest, so intermediate totals may never be seen.
        size.postValue(count.get())
        countLive.postValue(countRaw.get())
    }

    /**
     * DocumentFile version of scanFiles. It accepts nullable entries so callers can pass findFile
     * results directly.
     */
    fun scanDocumentFiles(folders: List<DocumentFile?>, size: MutableLiveData<Long>, count: MutableLiveData<Int>) {
        viewModelScope.launch(Dispatchers.IO) {
            var sizeStore = 0L
            var countStore = 0
            // Running totals are carried over from one folder to the next; missing folders are skipped
            folders.forEach {
                // A null entry, such as a category folder findFile did not find, is skipped
                // without posting anything.
                it?.let {
                    val sizeCounter = AtomicLong(sizeStore)
                    val countCounter = AtomicInteger(countStore)
                    countDocumentFiles(it, size, sizeCounter, count, countCounter)
                    sizeStore = sizeCounter.get()
                    countStore = countCounter.get()
                }
            }
        }
    }

    /**
     * Same recursion as countFiles over a DocumentFile tree. count collects bytes and is posted to
     * size; countRaw collects files and is posted to countLive.
     */
    fun countDocumentFiles(folder: DocumentFile, size: MutableLiveData<Long>, count: AtomicLong, countLive: MutableLiveData<Int>, countRaw: AtomicInteger) {
        if (!folder.isDirectory) {
            // There is no exists check here, because scanDocumentFiles filters out null entries
            // before the recursion starts.
            if (".nomedia" != folder.name) {
                count.addAndGet(folder.length())
                countRaw.incrementAndGet()
            }
        } else {
            // DocumentFile.listFiles returns an array rather than null, so no safe call is used.
            // Each listing queries the document provider, and this I/O runs on the dispatcher the
            // scan was launched on.
            folder.listFiles().forEach { sub ->
                countDocumentFiles(sub, size, count, countLive, countRaw)
            }
        }
        // Takes a folder holding, in listing order, a.jpg of 100 bytes, then .nomedia, then b.jpg
        // of 50 bytes. It posts 100 and 1, then 100 and 1 again for .nomedia, then 150 and 2, and
        // finally 150 and 2 once more for the folder itself.
        size.postValue(count.get())
        countLive.postValue(countRaw.get())
    }
}
