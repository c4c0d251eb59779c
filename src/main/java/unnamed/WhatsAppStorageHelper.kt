/*
 * Locates message databases and media folders for several messaging-app variants, and checks
 * whether files or tables exist. On Android R and later, the media methods return fixed
 * document-tree URIs. Older versions get plain paths under external storage, chosen by the backup
 * attachment path stored in AppPrefs. mediaFileExists accepts either form of base path and picks
 * its lookup strategy from the prefix.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import java.io.File

object WhatsAppStorageHelper {
    /**
     * An unrecognised type falls back to the WhatsApp directory. File.length returns 0 when the
     * database file is missing.
     */
    fun getMessageStoreSize(type: String): Long {
        return if (type == WhatsAppType.WhatsApp.label) {
            File(AppConfig.waIosDbDir + "msgstore.db").length()
        } else if (type == WhatsAppType.WABusiness.label) {
            File(AppConfig.waBusinessIosDbDir + "msgstore.db").length()
        } else if (type == WhatsAppType.GBWhatsApp.label) {
            File(AppConfig.gbIosDbDir + "msgstore.db").length()
        } else {
            File(AppConfig.waIosDbDir + "msgstore.db").length()
        }
    }

    fun getWhatsAppMediaPath(context: Context): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia/document/primary%3AAndroid%2Fmedia%2Fcom.gbwhatsapp%2FWhatsApp%2FMedia"
        } else {
            // If the stored attachment path contains com.gbwhatsapp, the scoped Android/media
            // location is used. A null path selects the legacy root folder.
            val backupPath: String? = AppPrefs.lazyInstance.getBackupFile(context)?.attachmentPath
            if (backupPath != null && backupPath.contains("com.gbwhatsapp")) {
                AppConfig.externalStorageRoot + "/Android/media/com.gbwhatsapp/WhatsApp/Media"
            } else {
                AppConfig.externalStorageRoot + "/WhatsApp/Media"
            }
        }
    }

    /**
     * Follows the same version and backup-path rules as getWhatsAppMediaPath, but points at the
     * GBWhatsApp folder.
     */
    fun getGbWhatsAppMediaPath(context: Context): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia/document/primary%3AAndroid%2Fmedia%2Fcom.gbwhatsapp%2FGBWhatsApp%2FMedia"
        } else {
            val backupPath: String? = AppPrefs.lazyInstance.getBackupFile(context)?.attachmentPath
            if (backupPath != null && backupPath.contains("com.gbwhatsapp")) {
                AppConfig.externalStorageRoot + "/Android/media/com.gbwhatsapp/GBWhatsApp/Media"
            } else {
                AppConfig.externalStorageRoot + "/GBWhatsApp/Media"
            }
        }
    }

    fun getBackupFilePath(context: Context): String? {
        return AppPrefs.lazyInstance.getBackupFile(context)?.attachmentPath
    }

    /**
     * Any exception is printed and reported as false.
     */
    fun mediaFileExists(context: Context, path: String, basePath: String?): Boolean {
        try {
            if (basePath != null && basePath.startsWith("content")) {
                // Rebuild the document URI from the path segments after "Media"
                val split = path.split("/")
                val pos = split.indexOf("Media")
                val sb = StringBuilder(basePath).append("%2F")
                for (i in pos + 1..split.size) {
                    val dir = split[i]
                    if (i == split.size - 1) {
                        val file: DocumentFile? =
                            DocumentFile.fromSingleUri(context, Uri.parse(sb.append(dir).toString()))
                        return file != null && file.exists()
                    }
                    sb.append(dir).append("%2F")
                }
                return false
            } else {
                // Every "Media" in basePath is removed before path is appended. For example,
                // "/s/WhatsApp/Media" plus "Media/Images/x.jpg" gives
                // "/s/WhatsApp/Media/Images/x.jpg".
                return File(
                    StringBuffer().append(basePath?.replace("Media", "")).append(path).toString()
                ).exists()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Walks the table names in sqlite_master and queries the matching table. The result is true
     * only if that table has at least one row, and both cursors are closed on every return. A
     * table that is absent gives false.
     */
    fun tableHasRows(db: SQLiteDatabase, table: String): Boolean {
        val c = db.rawQuery("select name from sqlite_master where type='table'", null)
        while (c.moveToNext()) {
            if (c.getString(0) == table) {
                val cursor = db.query(table, null, null, null, null, null, null)
                if (cursor.count > 0) {
                    cursor.close()
                    c.close()
                    return true
                }
                cursor.close()
            }
        }
        c.close()
        return false
    }
}
