// Stand-in for the phone's shared-storage documents provider (authority
// com.android.externalstorage.documents, the one behind ACTION_OPEN_DOCUMENT_TREE) under
// Robolectric, which has none. It serves the folder named by the system property
// "transfer.storage" as the primary shared storage: document id "primary:Android/media/x" is the
// file <transfer.storage>/Android/media/x. It answers the calls DocumentFile and DocumentsContract
// make: document and children queries, create, delete and rename, and opening files.
//
// It is a plain ContentProvider speaking the DocumentsProvider contract, because Robolectric's
// content resolver calls the query form that DocumentsProvider refuses. ShadowStoragePackageManager
// makes the package manager report it, so Robolectric creates it on first use.
package com.dalnonia.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

class StorageDocumentsProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    private val root: File
        get() = File(System.getProperty("transfer.storage") ?: throw IllegalStateException("transfer.storage is not set"))

    private fun fileOf(documentId: String): File {
        val relative = documentId.substringAfter(':', "")
        return if (relative.isEmpty()) root else File(root, relative)
    }

    private fun idOf(file: File): String {
        val relative = file.absoluteFile.relativeTo(root.absoluteFile).path
        return "$ROOT_ID:$relative"
    }

    private fun documentIdOf(uri: Uri): String =
        if (DocumentsContract.isTreeUri(uri) && uri.pathSegments.size == 2) DocumentsContract.getTreeDocumentId(uri)
        else DocumentsContract.getDocumentId(uri)

    /** A document URI for [documentId] in the same form (tree or not) as [like]. */
    private fun uriLike(like: Uri, documentId: String): Uri =
        if (DocumentsContract.isTreeUri(like)) DocumentsContract.buildDocumentUriUsingTree(like, documentId)
        else DocumentsContract.buildDocumentUri(AUTHORITY, documentId)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: DEFAULT_COLUMNS
        val cursor = MatrixCursor(columns)
        val file = fileOf(documentIdOf(uri))
        if (uri.pathSegments.last() == "children") {
            file.listFiles()?.sortedBy { it.name }?.forEach { addRow(cursor, columns, it) }
        } else if (file.exists()) {
            addRow(cursor, columns, file)
        }
        return cursor
    }

    private fun addRow(cursor: MatrixCursor, columns: Array<out String>, file: File) {
        cursor.addRow(columns.map { column ->
            when (column) {
                Document.COLUMN_DOCUMENT_ID -> idOf(file)
                Document.COLUMN_DISPLAY_NAME -> file.name
                Document.COLUMN_MIME_TYPE -> mimeOf(file)
                Document.COLUMN_SIZE -> if (file.isDirectory) 0L else file.length()
                Document.COLUMN_LAST_MODIFIED -> file.lastModified()
                Document.COLUMN_FLAGS -> if (file.isDirectory) DIR_FLAGS else FILE_FLAGS
                else -> null
            }
        }.toTypedArray())
    }

    private fun mimeOf(file: File): String =
        if (file.isDirectory) Document.MIME_TYPE_DIR
        else URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"

    override fun getType(uri: Uri): String? = fileOf(documentIdOf(uri)).takeIf { it.exists() }?.let { mimeOf(it) }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = extras?.getParcelable<Uri>(DocumentsContract.EXTRA_URI) ?: return super.call(method, arg, extras)
        val file = fileOf(documentIdOf(uri))
        return when (method) {
            DocumentsContract.METHOD_CREATE_DOCUMENT -> {
                val mimeType = extras.getString(Document.COLUMN_MIME_TYPE)
                val created = uniqueChild(file, extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
                val ok = if (mimeType == Document.MIME_TYPE_DIR) created.mkdirs() else created.createNewFile()
                if (!ok) throw IllegalStateException("cannot create $created")
                Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, uriLike(uri, idOf(created))) }
            }
            DocumentsContract.METHOD_DELETE_DOCUMENT -> {
                if (!file.deleteRecursively()) throw IllegalStateException("cannot delete $file")
                Bundle()
            }
            DocumentsContract.METHOD_RENAME_DOCUMENT -> {
                val renamed = uniqueChild(file.parentFile!!, extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
                if (!file.renameTo(renamed)) throw IllegalStateException("cannot rename $file")
                Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, uriLike(uri, idOf(renamed))) }
            }
            else -> super.call(method, arg, extras)
        }
    }

    /** [name] in [parent], or "name (1).ext", "name (2).ext"... when taken, as the real provider does. */
    private fun uniqueChild(parent: File, name: String): File {
        var child = File(parent, name)
        val base = name.substringBeforeLast('.')
        val ext = if (name.contains('.')) "." + name.substringAfterLast('.') else ""
        var n = 1
        while (child.exists()) child = File(parent, "$base (${n++})$ext")
        return child
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(documentIdOf(uri))
        if (!file.exists() && !mode.contains('w')) throw FileNotFoundException(file.path)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("insert")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("update")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("delete")

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private const val ROOT_ID = "primary"
        private const val DIR_FLAGS = Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME
        private const val FILE_FLAGS = Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME
        private val DEFAULT_COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS
        )
    }
}
