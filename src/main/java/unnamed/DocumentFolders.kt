package unnamed

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * The messengers' media folders inside the granted Android/media tree; null when there is no
 * grant or the folder is missing.
 */
object DocumentFolders {
    fun getWhatsAppFolder(context: Context) = media(context, "com.whatsapp", "WhatsApp")
    fun getWABusinessFolder(context: Context) = media(context, "com.whatsapp.w4b", "WhatsApp Business")
    fun getGbWhatsAppFolder(context: Context) = media(context, "com.gbwhatsapp", "GBWhatsApp")

    /** GB WhatsApp keeps a second, WhatsApp-named folder inside its own package folder. */
    fun getWhatsAppDocumentFolder(context: Context) = media(context, "com.gbwhatsapp", "WhatsApp")

    private fun media(context: Context, packageName: String, appFolder: String): DocumentFile? {
        val tree = PermissionChecker.getTreeUri(context) ?: return null
        return DocumentFile.fromTreeUri(context, Uri.parse(tree))
            ?.findFile(packageName)?.findFile(appFolder)?.findFile("Media")
    }
}
