/*
 * Builds a list of FileModel entries for a messenger backup and hands that list to a FileSender
 * for sending. The list holds one entry for the backup database and one for each file in each
 * media folder the user selected. startTransfer drives everything on an IO coroutine: the receive
 * app picks the destination strings, the send app picks where sources are read, and the platform
 * level picks between the java.io.File walk (collectPathFiles with addFile) and the DocumentFile
 * walk (collectDocumentFiles with addDocumentFile). Both walks share the cancelled flag, which
 * cancel sets so recursion stops early, and cancel also forwards to the sender held in
 * transferHandler. Each entry carries a source string, a size, a slash-separated host path and a
 * remote path whose separators are written as %2F.
 */
package com.dalnonia.transfer.android.vm

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppPrefs
import unnamed.DocumentFolders
import unnamed.FileModel
import unnamed.FileSender
import unnamed.MediaFolder
import unnamed.MessengerType
import unnamed.RestoreSource
import unnamed.TransferListener
import unnamed.WhatsAppStorageHelper
import unnamed.WifiP2pHelper

/**
 * Each startTransfer call builds a fresh list and passes it on; the sender and the cancel flag are
 * the only state kept between calls.
 */
class TransferVM(application: Application) :
    AndroidViewModel(application) {
    /**
     * Both recursive walks read this before each child. Once it is true, a walk returns from its
     * current call and each enclosing loop returns at its next check, but entries already added
     * stay in the list passed to the sender. Within this class only cancel writes it, and only to
     * true.
     */
    var cancelled = false

    /**
     * Assigned inside the startTransfer coroutine, so it is null until that coroutine runs; cancel
     * and the transfer calls use safe calls and do nothing while it is null. Each startTransfer
     * replaces it with a new FileSender.
     */
    private var transferHandler: FileSender? = null

    /**
     * Recursively adds every non-directory document under documentFile to list, deriving both
     * paths by cutting uriRoot out of the document's URI string. A null documentFile, as findFile
     * gives for a missing folder, adds nothing.
     */
    private fun addDocumentFile(
        documentFile: DocumentFile?,
        uriRoot: String,
        dirLocal: String,
        dirRomote: String,
        list: MutableList<FileModel>
    ) {
        if (documentFile?.isDirectory == true) {
            // forEach is inline, so the return below leaves this whole addDocumentFile call, not
            // only the lambda; the caller's loop then reaches its own check and returns as well.
            documentFile.listFiles()!!.forEach {
                if (cancelled) return
                addDocumentFile(it, uriRoot, dirLocal, dirRomote, list)
            }
        } else if (documentFile != null) {
            val name = documentFile.name
            // Skips documents with no name and any name containing "nomedia" anywhere, such as a
            // .nomedia marker.
            if (name != null && !name.contains("nomedia")) {
                val uriStr = documentFile.uri.toString()
                val size = documentFile.length()
                // replace removes every occurrence of uriRoot; for a child URI that begins with
                // the root string, that is its leading part. Only %20 is decoded, so other escapes
                // stay as they are. Example: root "R" and URI "R%2FImages%2Fa%20b.jpg" give the
                // suffix "%2FImages%2Fa b.jpg".
                val suffixPath = uriStr.replace(uriRoot, "").replace("%20", " ")
                // Continuing the example, the remote path is dirRomote + "%2FImages%2Fa b.jpg",
                // keeping %2F as the separator.
                val uriRemote = dirRomote + suffixPath
                // Only the host copy turns %2F into slashes, giving dirLocal + "/Images/a b.jpg";
                // the suffix already starts with a separator, so none is added between.
                val dirLocalHost = dirLocal + suffixPath.replace("%2F", "/")
                list.add(FileModel(uriStr, size, dirLocalHost, uriRemote))
            }
        }
    }

    /**
     * File-path counterpart of addDocumentFile: walks file recursively and adds one entry per
     * existing regular file, with both paths starting at the first occurrence of appFileName in
     * its absolute path. A folder that does not exist is neither a directory nor an existing file,
     * so it adds nothing.
     */
    private fun addFile(
        file: File,
        appFileName: String,
        dirLocal: String,
        dirRemote: String,
        list: MutableList<FileModel>
    ) {
        if (file.isDirectory) {
            // listFiles gives null when a directory cannot be listed, and the safe call then skips
            // it; the return below is non-local, as in addDocumentFile.
            file.listFiles()?.forEach {
                if (cancelled) return
                addFile(it!!, appFileName, dirLocal, dirRemote, list)
            }
        } else {
            if (file.exists() && !file.name.contains("nomedia")) {
                val pathSend = file.absolutePath
                val sizeSend = file.length()
                // indexOf finds the first occurrence, so if appFileName also appears in a higher
                // directory the suffix starts there. Example: "/base/N/sub/a.jpg" with appFileName
                // "N" gives "N/sub/a.jpg".
                val pathSuffix = pathSend.substring(pathSend.indexOf(appFileName))
                // The suffix has no leading slash, so one is inserted here: continuing the
                // example, "$dirLocal/N/sub/a.jpg".
                val pathHost = "$dirLocal/$pathSuffix"
                // Continuing, dirRemote + "%2FN%2Fsub%2Fa.jpg": the separator is added explicitly
                // and every slash in the suffix is rewritten as %2F.
                val pathRemote = dirRemote + "%2F" + pathSuffix.replace("/", "%2F")
                list.add(FileModel(pathSend, sizeSend, pathHost, pathRemote))
            }
        }
    }


    /**
     * Builds the list for the path-based route. The stored backup file goes first, then files from
     * the selected media folders of the send app. An unrecognised send app yields only the
     * database entry.
     */
    private fun collectPathFiles(
        waMainDir: String, waMediaDir: String,
        dirRemoteMain: String, dirRemoteMedia: String
    ): List<FileModel> {

        val fileList = arrayListOf<FileModel>()
        val backupFile = AppPrefs.instance.getBackupFile(this.getApplication())
        // Both the database path and the attachment folder must be set; otherwise the result is
        // empty and nothing is sent.
        if (backupFile?.path.isNullOrEmpty() || backupFile?.attachmentPath.isNullOrEmpty()) return fileList
        val file = File(backupFile?.path!!)
        val filePathStr = file.absolutePath
        val fileSize = file.length()
        val dbFileName = file.name
        val dbName = file.name
        // dbType is the name from its last dot on. For example, "backup.db.enc" gives ".enc", so
        // the database is always delivered as msgstore.db plus that extension, whatever its
        // original name.
        val dbType = dbFileName.substring(dbName.lastIndexOf("."))
        // With waMainDir "sdcard/X/Databases" this gives "sdcard/X/Databases/msgstore.db.enc"; the
        // remote copy below puts %2F before the name instead of a slash.
        val dbPathInHost = "$waMainDir/msgstore.db$dbType"
        val dbPathRemote = "${dirRemoteMain}%2Fmsgstore.db$dbType"
        fileList.add(FileModel(filePathStr, fileSize, dbPathInHost, dbPathRemote))

        // The MessengerType.WhatsApp and WABusiness branches resolve each selected folder under
        // this attachment path; the GBWhatsApp branch uses its own bases instead.
        val dirMediaBase = backupFile.attachmentPath
        val messengerApp = AppPrefs.instance.getSendApp(this.getApplication())
        // Each is* preference adds one folder, in the fixed order gif, audio, document, images,
        // sticker, video, notes, which sets the order of entries after the database. All media,
        // whatever folder they come from, go under the same waMediaDir and dirRemoteMedia.
        if (messengerApp == MessengerType.WhatsApp.value) {
            if (AppPrefs.instance.isGifSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_GIF.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WHATSAPP_GIF.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isAudioSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_AUDIO.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WHATSAPP_AUDIO.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isDocumentSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_DOCUMENT.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WHATSAPP_DOCUMENT.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isImagesSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_IMAGES.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WHATSAPP_IMAGES.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isStickerSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_STICKER.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WHATSAPP_STICKER.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isVideoSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_VIDEO.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WHATSAPP_VIDEO.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isNotesSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_NOTES.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WHATSAPP_NOTES.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
        }
        else if (messengerApp == MessengerType.WABusiness.value) {
            if (AppPrefs.instance.isGifSelected()) {
                var dirMediaName = MediaFolder.WABUSINESS_GIF.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WABUSINESS_GIF.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isAudioSelected()) {
                var dirMediaName = MediaFolder.WABUSINESS_AUDIO.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WABUSINESS_AUDIO.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isDocumentSelected()) {
                var dirMediaName = MediaFolder.WABUSINESS_DOCUMENT.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WABUSINESS_DOCUMENT.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isImagesSelected()) {
                var dirMediaName = MediaFolder.WABUSINESS_IMAGES.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WABUSINESS_IMAGES.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isStickerSelected()) {
                var dirMediaName = MediaFolder.WABUSINESS_STICKER.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WABUSINESS_STICKER.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isVideoSelected()) {
                var dirMediaName = MediaFolder.WABUSINESS_VIDEO.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WABUSINESS_VIDEO.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isNotesSelected()) {
                var dirMediaName = MediaFolder.WABUSINESS_NOTES.value
                addFile(
                    File(dirMediaBase, dirMediaName),
                    MediaFolder.WABUSINESS_NOTES.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
        }
        else if (messengerApp == MessengerType.GBWhatsApp.value) {
            // Media come from two base folders given by WhatsAppStorageHelper, and each selected
            // type adds both its WHATSAPP_ and its GBWHATSAPP_ folder, so one choice can
            // contribute two folders.
            val dirMediaBase1 = WhatsAppStorageHelper.getWhatsAppMediaPath(this.getApplication())
            val dirMediaBase2 = WhatsAppStorageHelper.getGbWhatsAppMediaPath(this.getApplication())
            // Within each type, the folder under the first base is listed before the one under the
            // second.
            if (AppPrefs.instance.isGifSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_GIF.value
                addFile(
                    File(dirMediaBase1, dirMediaName),
                    MediaFolder.WHATSAPP_GIF.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
                var dirMediaName2 = MediaFolder.GBWHATSAPP_GIF.value
                addFile(
                    File(dirMediaBase2, dirMediaName2),
                    MediaFolder.GBWHATSAPP_GIF.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isAudioSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_AUDIO.value
                addFile(
                    File(dirMediaBase1, dirMediaName),
                    MediaFolder.WHATSAPP_AUDIO.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
                var dirMediaName2 = MediaFolder.GBWHATSAPP_AUDIO.value
                addFile(
                    File(dirMediaBase2, dirMediaName2),
                    MediaFolder.GBWHATSAPP_AUDIO.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isDocumentSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_DOCUMENT.value
                addFile(
                    File(dirMediaBase1, dirMediaName),
                    MediaFolder.WHATSAPP_DOCUMENT.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
                var dirMediaName2 = MediaFolder.GBWHATSAPP_DOCUMENT.value
                addFile(
                    File(dirMediaBase2, dirMediaName2),
                    MediaFolder.GBWHATSAPP_DOCUMENT.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isImagesSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_IMAGES.value
                addFile(
                    File(dirMediaBase1, dirMediaName),
                    MediaFolder.WHATSAPP_IMAGES.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
                var dirMediaName2 = MediaFolder.GBWHATSAPP_IMAGES.value
                addFile(
                    File(dirMediaBase2, dirMediaName2),
                    MediaFolder.GBWHATSAPP_IMAGES.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isStickerSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_STICKER.value
                addFile(
                    File(dirMediaBase1, dirMediaName),
                    MediaFolder.WHATSAPP_STICKER.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
                var dirMediaName2 = MediaFolder.GBWHATSAPP_STICKER.value
                addFile(
                    File(dirMediaBase2, dirMediaName2),
                    MediaFolder.GBWHATSAPP_STICKER.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isVideoSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_VIDEO.value
                addFile(
                    File(dirMediaBase1, dirMediaName),
                    MediaFolder.WHATSAPP_VIDEO.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
                var dirMediaName2 = MediaFolder.GBWHATSAPP_VIDEO.value
                addFile(
                    File(dirMediaBase2, dirMediaName2),
                    MediaFolder.GBWHATSAPP_VIDEO.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
            if (AppPrefs.instance.isNotesSelected()) {
                var dirMediaName = MediaFolder.WHATSAPP_NOTES.value
                addFile(
                    File(dirMediaBase1, dirMediaName),
                    MediaFolder.WHATSAPP_NOTES.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
                var dirMediaName2 = MediaFolder.GBWHATSAPP_NOTES.value
                addFile(
                    File(dirMediaBase2, dirMediaName2),
                    MediaFolder.GBWHATSAPP_NOTES.value,
                    waMediaDir,
                    dirRemoteMedia,
                    fileList
                )
            }
        }
        return fileList
    }

    /**
     * Document-URI route. It builds the same shape of list as collectPathFiles, but sources are
     * URI strings and media come from folders obtained through DocumentFolders rather than from
     * the stored attachment path.
     */
    private fun collectDocumentFiles(
        waMainDir: String, waMediaDir: String,
        dirRemoteMain: String, dirRemoteMedia: String
    ): List<FileModel> {

        val fileList = arrayListOf<FileModel>()
        val backupFile = AppPrefs.instance.getBackupFile(this.getApplication())
        // Without a stored path nothing at all is collected. Here path holds a URI string, not a
        // file system path; the media come from the document folders, so a backup without a
        // media folder still sends its database.
        if (backupFile?.path.isNullOrEmpty()) return fileList
        // fromSingleUri wraps the stored URI string so its length and name can be read.
        val dbFile = DocumentFile.fromSingleUri(this.getApplication(), Uri.parse(backupFile!!.path))
        val filePathStr = backupFile.path!!
        // If no wrapper is obtained, the size falls back to 0 rather than failing.
        val fileSize = dbFile?.length() ?: 0L
        // As in collectPathFiles, dbType is the part of the document name from its last dot on.
        val dbType = dbFile?.name?.let {
            it.substring(dbFile.name?.lastIndexOf(".") ?: 0)
        }
        val dbPathInHost = "$waMainDir/msgstore.db$dbType"
        val dbPathRemote = "${dirRemoteMain}%2Fmsgstore.db$dbType"
        // The database entry is added before any root folder check, so it is still in the list if
        // the media root below is missing.
        fileList.add(FileModel(filePathStr, fileSize, dbPathInHost, dbPathRemote))

        val messengerApp = AppPrefs.instance.getSendApp(this.getApplication())
        if (messengerApp == MessengerType.WhatsApp.value) {
            // A null or non-existent root ends collection here with only the database entry.
            val rootFile =
                DocumentFolders.getWhatsAppFolder(this.getApplication()) ?: return fileList
            if (!rootFile.exists()) return fileList
            // This string is the uriRoot that addDocumentFile cuts out of each child URI to form
            // the relative paths.
            val rootUri = rootFile.uri.toString()
            if (AppPrefs.instance.isGifSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WHATSAPP_GIF.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }
            if (AppPrefs.instance.isAudioSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WHATSAPP_AUDIO.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }
            if (AppPrefs.instance.isDocumentSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WHATSAPP_DOCUMENT.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }
            if (AppPrefs.instance.isImagesSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WHATSAPP_IMAGES.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }
            if (AppPrefs.instance.isStickerSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WHATSAPP_STICKER.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }
            if (AppPrefs.instance.isVideoSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WHATSAPP_VIDEO.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }

            if (AppPrefs.instance.isNotesSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WHATSAPP_NOTES.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }
        } else if (messengerApp == MessengerType.WABusiness.value) {
            val rootFile =
                DocumentFolders.getWABusinessFolder(this.getApplication()) ?: return fileList
            if (!rootFile.exists()) return fileList
            val rootUri = rootFile.uri.toString()
            if (AppPrefs.instance.isGifSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WABUSINESS_GIF.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }
            if (AppPrefs.instance.isAudioSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WABUSINESS_AUDIO.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }
            if (AppPrefs.instance.isDocumentSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WABUSINESS_DOCUMENT.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }
            if (AppPrefs.instance.isImagesSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WABUSINESS_IMAGES.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }
            if (AppPrefs.instance.isStickerSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WABUSINESS_STICKER.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }
            if (AppPrefs.instance.isVideoSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WABUSINESS_VIDEO.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }

            if (AppPrefs.instance.isNotesSelected()) {
                val docDirFile = rootFile.findFile(MediaFolder.WABUSINESS_NOTES.value)
                addDocumentFile(docDirFile, rootUri, waMediaDir, dirRemoteMedia, fileList)
            }
        }
        else if (messengerApp == MessengerType.GBWhatsApp.value) {
            // Here the two roots are independent: every selected type checks each root on its own,
            // so a missing root drops only its own folders instead of ending collection.
            val rootFile1 =
                DocumentFolders.getWhatsAppDocumentFolder(this.getApplication())
            val rootFile2 =
                DocumentFolders.getGbWhatsAppFolder(this.getApplication())
            // Computed once and reused; each is passed on only after the matching root has been
            // checked as non-null and existing.
            val rootUri1 = rootFile1?.uri.toString()
            val rootUri2 = rootFile2?.uri.toString()
            if (AppPrefs.instance.isGifSelected()) {
                if (rootFile1 != null && rootFile1.exists()) {
                    val docDirFile = rootFile1.findFile(MediaFolder.WHATSAPP_GIF.value)
                    addDocumentFile(docDirFile, rootUri1, waMediaDir, dirRemoteMedia, fileList)
                }
                if (rootFile2 != null && rootFile2.exists()) {
                    val docDirFile2 = rootFile2.findFile(MediaFolder.GBWHATSAPP_GIF.value)
                    addDocumentFile(docDirFile2, rootUri2, waMediaDir, dirRemoteMedia, fileList)
                }
            }
            if (AppPrefs.instance.isAudioSelected()) {
                if (rootFile1 != null && rootFile1.exists()) {
                    val docDirFile = rootFile1.findFile(MediaFolder.WHATSAPP_AUDIO.value)
                    addDocumentFile(docDirFile, rootUri1, waMediaDir, dirRemoteMedia, fileList)
                }
                if (rootFile2 != null && rootFile2.exists()) {
                    val docDirFile2 = rootFile2.findFile(MediaFolder.GBWHATSAPP_AUDIO.value)
                    addDocumentFile(docDirFile2, rootUri2, waMediaDir, dirRemoteMedia, fileList)
                }
            }
            if (AppPrefs.instance.isDocumentSelected()) {
                if (rootFile1 != null && rootFile1.exists()) {
                    val docDirFile = rootFile1.findFile(MediaFolder.WHATSAPP_DOCUMENT.value)
                    addDocumentFile(docDirFile, rootUri1, waMediaDir, dirRemoteMedia, fileList)
                }
                if (rootFile2 != null && rootFile2.exists()) {
                    val docDirFile2 = rootFile2.findFile(MediaFolder.GBWHATSAPP_DOCUMENT.value)
                    addDocumentFile(docDirFile2, rootUri2, waMediaDir, dirRemoteMedia, fileList)
                }
            }
            if (AppPrefs.instance.isImagesSelected()) {
                if (rootFile1 != null && rootFile1.exists()) {
                    val docDirFile = rootFile1.findFile(MediaFolder.WHATSAPP_IMAGES.value)
                    addDocumentFile(docDirFile, rootUri1, waMediaDir, dirRemoteMedia, fileList)
                }
                if (rootFile2 != null && rootFile2.exists()) {
                    val docDirFile2 = rootFile2.findFile(MediaFolder.GBWHATSAPP_IMAGES.value)
                    addDocumentFile(docDirFile2, rootUri2, waMediaDir, dirRemoteMedia, fileList)
                }
            }
            if (AppPrefs.instance.isStickerSelected()) {
                if (rootFile1 != null && rootFile1.exists()) {
                    val docDirFile = rootFile1.findFile(MediaFolder.WHATSAPP_STICKER.value)
                    addDocumentFile(docDirFile, rootUri1, waMediaDir, dirRemoteMedia, fileList)
                }
                if (rootFile2 != null && rootFile2.exists()) {
                    val docDirFile2 = rootFile2.findFile(MediaFolder.GBWHATSAPP_STICKER.value)
                    addDocumentFile(docDirFile2, rootUri2, waMediaDir, dirRemoteMedia, fileList)
                }
            }
            if (AppPrefs.instance.isVideoSelected()) {
                if (rootFile1 != null && rootFile1.exists()) {
                    val docDirFile = rootFile1.findFile(MediaFolder.WHATSAPP_VIDEO.value)
                    addDocumentFile(docDirFile, rootUri1, waMediaDir, dirRemoteMedia, fileList)
                }
                if (rootFile2 != null && rootFile2.exists()) {
                    val docDirFile2 = rootFile2.findFile(MediaFolder.GBWHATSAPP_VIDEO.value)
                    addDocumentFile(docDirFile2, rootUri2, waMediaDir, dirRemoteMedia, fileList)
                }
            }

            if (AppPrefs.instance.isNotesSelected()) {
                if (rootFile1 != null && rootFile1.exists()) {
                    val docDirFile = rootFile1.findFile(MediaFolder.WHATSAPP_NOTES.value)
                    addDocumentFile(docDirFile, rootUri1, waMediaDir, dirRemoteMedia, fileList)
                }
                if (rootFile2 != null && rootFile2.exists()) {
                    val docDirFile2 = rootFile2.findFile(MediaFolder.GBWHATSAPP_NOTES.value)
                    addDocumentFile(docDirFile2, rootUri2, waMediaDir, dirRemoteMedia, fileList)
                }
            }
        }
        return fileList
    }

    /**
     * Collects and sends on Dispatchers.IO within viewModelScope, so the work is tied to the
     * ViewModel's scope. The listener is passed straight to the sender and is not called here.
     */
    fun startTransfer(listener: TransferListener) {
        viewModelScope.launch(Dispatchers.IO) {
            // WifiP2pHelper.callback must already be set when the coroutine runs, or !! throws
            // inside it.
            transferHandler = FileSender(WifiP2pHelper.callback!!)
            // The receive app chooses only the destination strings; where sources are read depends
            // on the separate send-app preference read inside the collectors.
            val target = AppPrefs.instance.getReceiveApp(getApplication())
            // The list order is main host dir, main remote dir, media host dir, media remote dir,
            // which differs from the collectors' parameter order, so match by name when editing.
            // Any other target gives four empty strings, so the database host path becomes
            // "/msgstore.db.enc" and the remote one "%2Fmsgstore.db.enc".
            val (waMainDir, dirRemoteMain, waMediaDir, dirRemoteMedia) = when (target) {
                RestoreSource.WhatsApp.value ->
                    listOf(
                        "sdcard/WhatsApp/Databases",
                        "com.whatsapp%2FWhatsApp%2FDatabases",
                        "sdcard/WhatsApp/Media",
                        "com.whatsapp%2FWhatsApp%2FMedia",
                    )
                RestoreSource.WABusiness.value ->
                    listOf(
                        "sdcard/WhatsApp Business/Databases",
                        "com.whatsapp.w4b%2FWhatsApp Business%2FDatabases",
                        "sdcard/WhatsApp Business/Media",
                        "com.whatsapp.w4b%2FWhatsApp Business%2FMedia",
                    )
                RestoreSource.GBWhatsApp.value ->
                    listOf(
                        "sdcard/GBWhatsApp/Databases",
                        "com.gbwhatsapp%2FGBWhatsApp%2FDatabases",
                        "sdcard/GBWhatsApp/Media",
                        "com.gbwhatsapp%2FGBWhatsApp%2FMedia",
                    )
                else -> listOf("", "", "", "")
            }
            // From Android 11 on, the files are read through document URIs
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The list built here holds URI strings, so it goes to transferUriFiles together
                // with the application context.
                transferHandler?.transferUriFiles(getApplication(),
                    collectDocumentFiles(waMainDir, waMediaDir, dirRemoteMain, dirRemoteMedia), listener)
            } else {
                // Below that level the list holds absolute file paths and goes to transferFiles,
                // which takes no context.
                val listFile =
                    collectPathFiles(waMainDir, waMediaDir, dirRemoteMain, dirRemoteMedia)
                transferHandler?.transferFiles(listFile, listener)
            }
        }
    }

    /**
     * Can be called before the sender exists; then only the flag is set, and the walks stop at
     * their next check.
     */
    fun cancel() {
        cancelled = true
        transferHandler?.cancel()
    }
}
