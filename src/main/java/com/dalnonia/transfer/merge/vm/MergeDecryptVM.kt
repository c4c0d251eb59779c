package com.dalnonia.transfer.merge.vm

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.dalnonia.icarefone.common.jni.Crypt12
import com.dalnonia.transfer.ios.model.AuthResultModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.BackupAppType
import unnamed.CacheCleaner
import unnamed.DecryptKeyManager
import unnamed.FileCopier
import unnamed.FormatUtils2
import unnamed.FreeSpaceChecker
import unnamed.LogReporter
import unnamed.ProgressListener
import unnamed.RefreshCallback

/**
 * Decrypts the merge app's Android backup into msgstore.db of that app's db folder, with the key
 * files already on the phone or a key derived for the account. resultCode gets 0 on success or the
 * failing code; backupSize gets the space needed when free space is short.
 */
class MergeDecryptVM(application: Application) : AndroidViewModel(application) {
    val resultCode = MutableLiveData<Int?>()
    val backupSize = MutableLiveData<Long?>()
    val progress = MutableLiveData<Float?>()
    val matchedFiles = MutableLiveData<List<String>?>()
    val authResult = MutableLiveData<AuthResultModel?>()
    /**
     * The resolved backup path; its name ends with the crypt version, e.g. "…db.crypt15".
     */
    val backupFileName = MutableLiveData<String?>()
    val refreshFlag = MutableLiveData<Boolean?>()

    fun matchKeyFile(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            progress.postValue(0f)
            CacheCleaner.reset()
            CacheCleaner.setProgressListener(object : ProgressListener {
                override fun onProgress(f: Float) {
                    progress.postValue(f)
                }
            })
            CacheCleaner.setCallback(null)
            progress.postValue(10f)
            val requiredSpace = FileCopier.getRequiredSpace(context)
            // When space is short only backupSize is posted, and nothing else follows.
            if (requiredSpace > FreeSpaceChecker.getFreeSpace(context)) {
                LogReporter.submitMergeLog("decrypt backup size not enough: $requiredSpace")
                backupSize.postValue(requiredSpace)
                return@launch
            }
            val backPath = FileCopier.resolveBackupPath(context)
            LogReporter.submitMergeLog("match backup : $backPath")
            backupFileName.postValue(backPath)
            progress.postValue(20f)
            val listFiles = File(keyDir(context)).listFiles()
            if (listFiles.isNullOrEmpty()) {
                matchedFiles.postValue(null)
            } else {
                // Keys tagged for another crypt version are left out; untagged keys fit every
                // version.
                val backPathName = File(backPath).name
                val needKeyPaths = ArrayList<String>()
                listFiles.forEach {
                    val skip = when {
                        backPathName.contains("crypt14") -> it.name.contains("-v15") || it.name.contains("-v12")
                        backPathName.contains("crypt15") -> it.name.contains("-v14") || it.name.contains("-v12")
                        else -> it.name.contains("-v14") || it.name.contains("-v15")
                    }
                    if (!skip) {
                        needKeyPaths.add(it.absolutePath)
                        LogReporter.submitMergeLog("match key file :${it.absolutePath}")
                    }
                }
                matchedFiles.postValue(needKeyPaths)
            }
        }
    }

    fun startDecrypt(context: Context, keyFiles: List<String>, isNewBackup: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            // An empty list is the same signal as finding no keys.
            if (keyFiles.isEmpty()) {
                matchedFiles.postValue(null)
                return@launch
            }
            progress.postValue(20f)
            val backPath = FileCopier.resolveBackupPath(context)
            backupFileName.postValue(backPath)
            CacheCleaner.reset()
            CacheCleaner.setProgressListener(object : ProgressListener {
                override fun onProgress(f: Float) {
                    progress.postValue(20f + f)
                }
            })
            CacheCleaner.setCallback(null)
            CacheCleaner.clean()
            progress.postValue(30f)

            val dbDir = dbDir(context)
            File(dbDir).mkdirs()
            val dbFile = File(dbDir, "msgstore.db")
            var code = -2
            for (keyFile in keyFiles) {
                // crypt15 has its own routine; the crypt12 routine handles crypt12 and crypt14.
                code = if (backPath.contains("crypt15")) {
                    Crypt12.DecryptCrypt15ToDb(backPath, keyFile, dbFile.absolutePath)
                } else {
                    Crypt12.DecryptCrypt12ToDb(backPath, keyFile, dbFile.absolutePath)
                }
                // The first key that opens the backup ends the loop; otherwise the last key's
                // code is the one reported.
                if (code == 0) {
                    if (dbFile.exists()) {
                        progress.postValue(100f)
                    } else {
                        code = -1
                    }
                    break
                } else if (code == 109 && !backPath.contains("crypt15")) {
                    if (DecryptKeyManager.isKeyFileEmpty(keyFile)) {
                        code = -109
                    }
                }
            }
            // Keys found on the phone that fail are not a final answer: matchedFiles null sends
            // the screen on to the key request. A key made for this backup posts every code.
            if (isNewBackup || code == 0) {
                resultCode.postValue(code)
            } else {
                matchedFiles.postValue(null)
            }
            LogReporter.submitMergeLog("decrypt file to db in merge (new: $isNewBackup) : $code")
        }
    }

    /**
     * Asks the account server whether the account of this number is already verified on this
     * device; the JSON reply goes to authResult (null when there is none).
     */
    fun checkAuth(code: String, phone: String) {
        CoroutineScope(Dispatchers.Default).launch {
            val textResult = arrayOf("")
            Crypt12.AuthByCode(0, code, phone, "", textResult)
            val model: AuthResultModel? = Gson().fromJson(textResult[0], AuthResultModel::class.java)
            authResult.postValue(model)
            LogReporter.submitMergeLog("check auth in decrypt :" + textResult[0])
        }
    }

    fun searchNewBackup(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            val mergeApp = AppPrefs.getInstance().getMergeApp(context)
            FileCopier.refreshBackupIfChanged(context, mergeApp, object : RefreshCallback {
                override fun onRefresh() {
                    refreshFlag.postValue(true)
                }
            })
        }
    }

    /**
     * Derives the key of the backup for the verified account, bound to the purchase's order id and
     * token, writes it as a key file and decrypts the backup with it. A failed derivation posts
     * its code to resultCode.
     */
    fun deriveDecryptKey(
        context: Context,
        code: String,
        phone: String,
        crypt: String,
        orderId: String,
        token: String
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            progress.postValue(10f)
            val lastTime: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val backupPath = AppPrefs.getInstance().getBackupFile(context)?.path
                DocumentFile.fromSingleUri(context, Uri.parse(backupPath))?.lastModified() ?: 0L
            } else {
                File(crypt).lastModified()
            }
            val keyName = "$code-$phone" + "_" + FormatUtils2.formatFileTime(lastTime) +
                DecryptKeyManager.cryptVersionSuffix(crypt)
            val keyDir = keyDir(context)
            File(keyDir).mkdirs()
            val keyFilePath = keyDir + keyName
            val backupPassword = AppPrefs.getInstance().getBackupPassword(context)
            val keyCode = DecryptKeyManager.decryptWithRetry(
                0, crypt, backupPassword, code + phone, keyFilePath, orderId, token
            )
            LogReporter.submitMergeLog("derive key in decrypt :$keyCode")
            if (keyCode == 0) {
                startDecrypt(context, listOf(keyFilePath), true)
            } else {
                resultCode.postValue(keyCode)
            }
        }
    }

    private fun keyDir(context: Context): String =
        when (AppPrefs.getInstance().getMergeApp(context)) {
            BackupAppType.WABusiness.value -> AppConfig.waBusinessIosKeyDir
            BackupAppType.GBWhatsApp.value -> AppConfig.gbIosKeyDir
            else -> AppConfig.waIosKeyDir
        }

    private fun dbDir(context: Context): String =
        when (AppPrefs.getInstance().getMergeApp(context)) {
            BackupAppType.WABusiness.value -> AppConfig.waBusinessIosDbDir
            BackupAppType.GBWhatsApp.value -> AppConfig.gbIosDbDir
            else -> AppConfig.waIosDbDir
        }
}
