/*
 * Produces one persistent identifier per type string, kept in private preferences and copied to a
 * hidden dot-file outside the app, so a value found in that file is reused when the preference
 * entry is absent. resolveToken drives the flow and uses the read and write helpers for either a
 * document-tree location (API 30 and up) or a plain file path (older versions). The helpers report
 * an IOException by returning an empty string or false instead of throwing.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.UUID

object ReadTokenStore {
    val instance: ReadTokenStore get() = this

    /**
     * Returns a persistent id for the given type, cached in preferences and
     * mirrored to a hidden file in shared storage.
     */
    fun resolveToken(context: Context, type: String): String {
        // Both the preference file name and the key are built from type, so each type keeps its
        // own independent id.
        val sharedPreferences = context.getSharedPreferences("sp_read_$type", Context.MODE_PRIVATE)
        val str = sharedPreferences.getString("""read_$type""", "")
        // An empty stored value counts as absent and leads to a new id.
        if (str != null && !str.isEmpty()) {
            return str
        }
        var uuid = UUID.randomUUID().toString()
        if (Build.VERSION.SDK_INT >= 30) {
            val treeUri = PermissionChecker.readTreeUri(context)
            // Without a granted tree URI, the freshly generated id is returned directly and never
            // saved to preferences, so the next call generates a different one.
            if (treeUri == null || treeUri.isEmpty()) {
                return uuid
            } else {
                val fromTreeUri = DocumentFile.fromTreeUri(context, Uri.parse(treeUri))
                val findFile = fromTreeUri?.findFile(".$type")
                if (findFile == null || !findFile.exists()) {
                    // createFile may return null, in which case writeDocumentText returns false
                    // and the new id is still cached below.
                    writeDocumentText(context, uuid, fromTreeUri?.createFile("*/*", ".$type"))
                } else {
                    val readFileText = readDocumentText(context, findFile)
                    if (readFileText.isEmpty()) {
                        writeDocumentText(context, uuid, findFile)
                    } else {
                        // A non-empty file takes precedence over the generated UUID, which keeps
                        // the id stable after the preferences are cleared.
                        uuid = readFileText
                    }
                }
            }
        } else {
            // Older versions write straight to a path under the external storage root; a failed
            // write is ignored and the generated id is still used and cached.
            val file = File(AppConfig.externalStorageRoot +"/Android/media/", ".$type")
            if (!file.exists()) {
                writeFileText(file, uuid)
            } else {
                val readFileText2 = readFileText(file)
                if (readFileText2.isEmpty()) {
                    writeFileText(file, uuid)
                } else {
                    uuid = readFileText2
                }
            }
        }
        // Every branch except the missing-tree-URI return reaches this point, so the chosen id is
        // cached for later calls.
        val edit = sharedPreferences.edit()
        edit.putString("read_$type", uuid)
        edit.apply()
        return uuid
    }

    /**
     * Lines are joined without separators, so a multi-line file collapses into one string; any
     * IOException yields an empty string, which resolveToken treats like a missing file and
     * overwrites.
     */
    fun readDocumentText(context: Context, documentFile: DocumentFile): String {
        var str: String
        try {
            val stringBuffer = StringBuffer()
            val openInputStream = context.contentResolver.openInputStream(documentFile.uri)
            val inputStreamReader = InputStreamReader(openInputStream)
            val bufferedReader = BufferedReader(inputStreamReader, 10240)
            try {
                while (true) {
                    val readLine = bufferedReader.readLine() ?: break
                    stringBuffer.append(readLine)
                }
            } finally {
                openInputStream?.close()
                inputStreamReader.close()
                bufferedReader.close()
            }
            str = stringBuffer.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            str = ""
        }
        return str
    }

    fun readFileText(file: File?): String {
        var str: String
        try {
            val stringBuffer = StringBuffer()
            val fileInputStream = FileInputStream(file)
            val inputStreamReader = InputStreamReader(fileInputStream)
            val bufferedReader = BufferedReader(inputStreamReader, 10240)
            try {
                while (true) {
                    val readLine = bufferedReader.readLine() ?: break
                    stringBuffer.append(readLine)
                }
            } finally {
                fileInputStream.close()
                inputStreamReader.close()
                bufferedReader.close()
            }
            str = stringBuffer.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            str = ""
        }
        return str
    }

    fun writeDocumentText(context: Context, str: String, documentFile: DocumentFile?): Boolean {
        if (documentFile == null) {
            return false
        }
        return try {
            // toByteArray encodes as UTF-8; if the resolver returns a null stream, the writes are
            // skipped and the method still returns true.
            val openOutputStream = context.contentResolver.openOutputStream(documentFile.uri, "w")
            openOutputStream?.write(str.toByteArray())
            openOutputStream?.flush()
            openOutputStream?.close()
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    fun writeFileText(file: File?, str: String): Boolean {
        return try {
            val fileOutputStream = FileOutputStream(file)
            fileOutputStream.write(str.toByteArray())
            fileOutputStream.flush()
            fileOutputStream.close()
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }
}
