package com.dalnonia.transfer.iosandroid.vm

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.dalnonia.icarefone.common.jni.Crypt12
import com.dalnonia.transfer.iosandroid.model.MediaiOSModel
import com.dalnonia.transfer.iosandroid.model.RestoreApp
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.LogReporter
import unnamed.PermissionChecker

/**
 * Puts the converted chats where the Android messenger restores from: msgstore.db is encrypted
 * with the account's key (AppPrefs.getEncryptKey) into msgstore.db.crypt14, which goes to
 * Databases/ of the messenger's folder under Android/media (com.whatsapp/WhatsApp or
 * com.whatsapp.w4b/WhatsApp Business), and each media file of the conversion's map is copied to
 * its destination_path in that folder. From Android 11 the folder is written through the saved
 * Android/media document tree.
 *
 * Result codes: 0 done, -1 nothing to restore (no converted database or key, or the encryption
 * failed), -2 the messenger's folder could not be written. elapsedTime (seconds) is posted on
 * success only.
 */
class RestoreiOSVM(application: Application) : AndroidViewModel(application) {
    val resultCode = MutableLiveData<Int>()
    val elapsedTime = MutableLiveData<Long>()
    val progress = MutableLiveData<Float>()

    fun startRestore(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            progress.postValue(0f)
            LogReporter.submitIosAndroidLog("start restore")
            val dbFile = File(AppConfig.iosAndroidDbDir, "msgstore.db")
            val keyPath = AppPrefs.getInstance().getEncryptKey(context)
            if (!dbFile.exists() || keyPath.isEmpty() || !File(keyPath).exists()) {
                LogReporter.submitIosAndroidLog("restore no data or key")
                resultCode.postValue(-1)
                return@launch
            }
            File(AppConfig.iosAndroidBackupDir).mkdirs()
            val backupFile = File(RestoreKeyStore.backupPath)
            backupFile.delete()
            val encryptCode = Crypt12.EncryptDbToCrypt14(dbFile.absolutePath, keyPath, backupFile.absolutePath)
            LogReporter.submitIosAndroidLog("encrypt db :$encryptCode")
            if (encryptCode != 0 || !backupFile.exists()) {
                resultCode.postValue(-1)
                return@launch
            }
            progress.postValue(10f)

            val appRoot = if (AppPrefs.getInstance().getRestoreApp(context) == RestoreApp.WABusiness.value) {
                "com.whatsapp.w4b/WhatsApp Business"
            } else {
                "com.whatsapp/WhatsApp"
            }
            val target = TargetFolder(context)
            if (!target.isWritable() || !target.copy(backupFile, "$appRoot/Databases/msgstore.db.crypt14")) {
                LogReporter.submitIosAndroidLog("restore write db failed")
                resultCode.postValue(-2)
                return@launch
            }
            progress.postValue(20f)

            val mediaList = readMediaList()
            var failedCount = 0
            for ((index, media) in mediaList.withIndex()) {
                val source = media.local_path
                val destination = media.destination_path?.trimStart('/')
                if (source.isNullOrEmpty() || destination.isNullOrEmpty() ||
                    !target.copy(File(source), "$appRoot/$destination")) {
                    failedCount++
                }
                progress.postValue((index + 1) * 80f / mediaList.size + 20f)
            }
            LogReporter.submitIosAndroidLog("restore media ${mediaList.size}, failed $failedCount")
            elapsedTime.postValue((System.currentTimeMillis() - startTime) / 1000)
            progress.postValue(100f)
            resultCode.postValue(0)
        }
    }

    private fun readMediaList(): List<MediaiOSModel.MediaPath> {
        val mapFile = File(AppConfig.iosAndroidResourceDir, "IosToAndroidFileMap.json")
        if (!mapFile.exists()) {
            return emptyList()
        }
        return try {
            FileReader(mapFile).use { Gson().fromJson(it, MediaiOSModel::class.java) }?.media_restore ?: emptyList()
        } catch (e: Exception) {
            LogReporter.submitIosAndroidLog("read media map exception:" + e.message)
            emptyList()
        }
    }

    /**
     * Android/media, as a folder before Android 11 and as the saved document tree from then on.
     * Folders are created as needed and a file already at the destination is replaced.
     */
    private class TargetFolder(private val context: Context) {
        private val tree: DocumentFile? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PermissionChecker.getSavedTreeUri(context)?.takeIf { it.startsWith("content://") }
                ?.let { DocumentFile.fromTreeUri(context, Uri.parse(it)) }
        } else {
            null
        }
        private val dirs = HashMap<String, DocumentFile>()
        private val children = HashMap<String, MutableMap<String, DocumentFile>>()

        fun isWritable(): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                tree != null && tree.canWrite()
            } else {
                true
            }
        }

        fun copy(source: File, relativePath: String): Boolean {
            if (!source.exists()) {
                return false
            }
            return try {
                val output = open(relativePath) ?: return false
                output.use { out -> source.inputStream().use { it.copyTo(out) } }
                true
            } catch (e: Exception) {
                LogReporter.submitIosAndroidLog("restore copy exception:" + e.message)
                false
            }
        }

        private fun open(relativePath: String): OutputStream? {
            val root = tree
            if (root == null) {
                val file = File(AppConfig.externalStorageRoot + "/Android/media", relativePath)
                file.parentFile?.mkdirs()
                return FileOutputStream(file)
            }
            val parts = relativePath.split("/").filter { it.isNotEmpty() }
            var dir: DocumentFile = root
            var dirKey = ""
            for (name in parts.dropLast(1)) {
                val parent = dir
                val parentKey = dirKey
                dirKey = "$dirKey/$name"
                dir = dirs.getOrPut(dirKey) {
                    listChildren(parentKey, parent)[name]?.takeIf { it.isDirectory }
                        ?: parent.createDirectory(name) ?: return null
                }
            }
            val fileName = parts.last()
            val existing = listChildren(dirKey, dir)
            existing.remove(fileName)?.delete()
            val file = dir.createFile("application/octet-stream", fileName) ?: return null
            existing[fileName] = file
            return context.contentResolver.openOutputStream(file.uri, "w")
        }

        /**
         * The children of a folder, listed once and kept up to date by open.
         */
        private fun listChildren(key: String, dir: DocumentFile): MutableMap<String, DocumentFile> {
            return children.getOrPut(key) {
                dir.listFiles().filter { it.name != null }.associateBy { it.name!! }.toMutableMap()
            }
        }
    }
}
