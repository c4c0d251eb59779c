package com.dalnonia.transfer.iosandroid.vm

import com.dalnonia.transfer.iosandroid.model.RestoreApp
import java.io.File
import java.security.MessageDigest
import unnamed.AppConfig

/**
 * Finds the messenger's chat database in the iPhone backup that BackupHandle.TsUsbBackup writes
 * under AppConfig.iosBackupDir. The backup keeps the iTunes layout: each file is stored as
 * <backup>/<first two characters of fileID>/<fileID>, where fileID is the lowercase hex SHA-1 of
 * "<domain>-<relativePath>" (the same rule ConvertVM uses for the Manifest entries).
 */
object IosBackupFiles {
    private const val WHATSAPP_DOMAIN = "AppDomainGroup-group.net.whatsapp.WhatsApp.shared"
    private const val WABUSINESS_DOMAIN = "AppDomainGroup-group.net.whatsapp.WhatsAppSMB.shared"
    private const val CHAT_STORAGE = "ChatStorage.sqlite"

    /**
     * The ChatStorage.sqlite of the restore app (WhatsApp Business, else WhatsApp), or null when
     * the backup does not hold it.
     */
    fun findChatStorage(app: String?): File? {
        val domain = if (app == RestoreApp.WABusiness.value) WABUSINESS_DOMAIN else WHATSAPP_DOMAIN
        val fileId = sha1Hex("$domain-$CHAT_STORAGE")
        return File(AppConfig.iosBackupDir).walkTopDown().firstOrNull { it.isFile && it.name == fileId }
    }

    /**
     * The backup folder itself: the parent of the two-character folder that holds the chat
     * database.
     */
    fun findBackupFolder(app: String?): File? = findChatStorage(app)?.parentFile?.parentFile

    private fun sha1Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }
}
