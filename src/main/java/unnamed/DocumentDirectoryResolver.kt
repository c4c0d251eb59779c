/*
 * Resolves a run of nested directory names under a document tree root, creating each level through
 * DocumentsContract when no cached node matches. DirectoryNode pairs a DocumentFile with the child
 * nodes this resolver has created. Later calls for the same path reuse those nodes without asking
 * the provider. Lookups consult only that in-memory cache, which starts empty below the root.
 */
package unnamed

import android.content.Context
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.FileNotFoundException

class DocumentDirectoryResolver(
    documentFile: DocumentFile,
    name: String
) {

    private val root = DirectoryNode(documentFile, name)

    @Throws(FileNotFoundException::class)
    fun findOrCreateDirectory(context: Context, dirs: List<String>, start: Int, endExclusive: Int): DocumentFile {
        var current = root
        for (i in start until endExclusive) {
            val directory = dirs[i]
            val next = current.findChild(directory)
            current = if (next == null) {
                // The !! calls throw NullPointerException if createDocument or fromTreeUri returns
                // null.
                val uri = DocumentsContract.createDocument(
                    context.contentResolver,
                    current.file.uri,
                    DocumentsContract.Document.MIME_TYPE_DIR,
                    directory
                )!!
                val newDoc = DocumentFile.fromTreeUri(context, uri)!!
                DirectoryNode(newDoc, directory).also {
                    current.addChild(it)
                }
            } else next
        }
        return current.file
    }

    class DirectoryNode(val file: DocumentFile, val name: String) {
        var children: ArrayList<DirectoryNode>? = null
        /**
         * Index of the last match; the next search starts there and wraps to the front, so
         * repeating the same name finds it at once.
         */
        var searchIndex: Int = 0

        fun addChild(node: DirectoryNode) {
            children = (children ?: ArrayList()).apply { add(node) }
        }

        fun findChild(childName: String): DirectoryNode? {
            val childNodes = children
            if (childNodes.isNullOrEmpty()) {
                return null
            }
            for (i in searchIndex until childNodes.size) {
                val node = childNodes[i]
                if (childName == node.name) {
                    searchIndex = i
                    return childNodes[i]
                }
            }
            for (i in 0 until searchIndex) {
                val node = childNodes[i]
                if (childName == node.name) {
                    searchIndex = i
                    return childNodes[i]
                }
            }

            return null
        }
    }

}
