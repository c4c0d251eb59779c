package com.dalnonia.transfer.iosandroid.vm

import android.content.Context
import com.dalnonia.transfer.ios.model.KeyResultModel
import com.dalnonia.transfer.iosandroid.model.RestoreApp
import java.io.File
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.DecryptKeyManager
import unnamed.FormatUtils2
import unnamed.LogReporter
import unnamed.ReadTokenStore

/**
 * The account keys of the iPhone to Android flow. A key file is named
 * "<country code>-<phone>_<yyyy-MM-dd-HH-mm-ss>-v14" (the layout RecoveryGuideActivity reads the
 * phone from) and kept in the key folder of the restore app, so a later run for the same account
 * finds it again.
 */
object RestoreKeyStore {
    /**
     * The backup the key is for: the converted chats are written as this crypt14 file before they
     * are put where the messenger restores from.
     */
    val backupPath: String get() = AppConfig.iosAndroidBackupDir + "msgstore.db.crypt14"

    fun keyDir(context: Context): String {
        return if (AppPrefs.getInstance().getRestoreApp(context) == RestoreApp.WABusiness.value) {
            AppConfig.iosKeyWaBusinessDir
        } else {
            AppConfig.iosKeyWhatsAppDir
        }
    }

    /**
     * The newest non-empty key file of this account, or "" when there is none.
     */
    fun findCachedKey(context: Context, countryCode: String, phone: String): String {
        val files = File(keyDir(context)).listFiles() ?: return ""
        val prefix = "$countryCode-${phone}_"
        val key = files.filter { it.isFile && it.name.startsWith(prefix) && !DecryptKeyManager.isKeyFileEmpty(it.absolutePath) }
            .maxByOrNull { it.lastModified() }
        return key?.absolutePath ?: ""
    }

    /**
     * Asks the key service for the account's key and writes it to a new key file; the code of
     * the call comes back with the file's path.
     */
    fun fetchKey(context: Context, countryCode: String, phone: String): KeyResultModel {
        val buddyToken = ReadTokenStore.resolveToken(context, "buddy")
        val sunnyToken = ReadTokenStore.resolveToken(context, "sunny")
        val dir = keyDir(context)
        File(dir).mkdirs()
        val fileName = "$countryCode-${phone}_" + FormatUtils2.formatFileTime(System.currentTimeMillis()) +
                DecryptKeyManager.cryptVersionSuffix(backupPath)
        val keyPath = dir + fileName
        val code = DecryptKeyManager.decryptWithRetry(0, backupPath, null, "$countryCode$phone", keyPath, buddyToken, sunnyToken)
        LogReporter.submitIosAndroidLog("get encrypt key :$code")
        return KeyResultModel(keyPath, code)
    }
}
