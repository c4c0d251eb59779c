package com.dalnonia.transfer.ios.vm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dalnonia.icarefone.common.jni.Crypt12
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.CacheCleaner
import unnamed.DecryptKeyManager
import unnamed.FileCopier
import unnamed.FreeSpaceChecker
import unnamed.LogReporter
import unnamed.MessengerApp
import unnamed.ProgressListener
import java.io.File

class DecryptCryptVM(application: Application) : AndroidViewModel(application) {
    fun matchKeyFile(context: Context) {//匹配key
        // This scope is not viewModelScope, so the work goes on after the ViewModel is cleared.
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
            // When space is short, only requiredSize is posted and the method stops, so observers
            // get neither matchedKey nor matchedFiles.
            if (requiredSpace > FreeSpaceChecker.getFreeSpace(context)) {
                LogReporter
                    .submitIosLog("decrypt backup size not enough: $requiredSpace")
                requiredSize.postValue(requiredSpace)
                return@launch
            }
            val backPath = FileCopier.resolveBackupPath(context)
            LogReporter.submitIosLog("match backup : ${backPath}")
            matchedKey.postValue(backPath)
            progress.postValue(20f)
            val transferApp = AppPrefs.getInstance().getTransferApp(getApplication())
            val keyRootFile: File = when (transferApp) {
                MessengerApp.WhatsApp.value -> {
                    File(AppConfig.waIosKeyDir)
                }
                MessengerApp.WABusiness.value -> {
                    File(AppConfig.waBusinessIosKeyDir)
                }
                MessengerApp.GBWhatsApp.value -> {
                    File(AppConfig.gbIosKeyDir)
                }
                else -> {
                    File(AppConfig.waIosKeyDir)
                }
            }
            val listFiles = keyRootFile.listFiles()
            if (null == listFiles || listFiles.isEmpty()) {
                matchedFiles.postValue(null)
            } else {
                // Only the file name decides the format. Keys are then kept unless tagged for
                // another version: crypt14 drops -v15/-v12, crypt15 drops -v14/-v12, and any other
                // name is treated as crypt12 and drops -v14/-v15. Untagged keys match every
                // format.
                val backPathName = File(backPath).name
                val needKeyPaths = ArrayList<String>()
                listFiles.forEach {
                    if (backPathName.contains("crypt14")) {
                        if (!it.name.contains("-v15") && !it.name.contains("-v12")) {
                            needKeyPaths.add(it.absolutePath)
                            LogReporter
                                .submitIosLog("match 14 file :${it.absolutePath}")
                        }
                    } else if (backPathName.contains("crypt15")) {
                        if (!it.name.contains("-v14") && !it.name.contains("-v12")) {
                            needKeyPaths.add(it.absolutePath)
                            LogReporter
                                .submitIosLog("match 15 file ${it.absolutePath}")
                        }
                    } else {
                        if (!it.name.contains("-v14") && !it.name.contains("-v15")) {
                            needKeyPaths.add(it.absolutePath)
                            LogReporter
                                .submitIosLog("match 12 file ${it.absolutePath}")
                        }
                    }
                }
                matchedFiles.postValue(needKeyPaths)
            }

        }
    }

    fun startDecrypt(context: Context, keyFiles: List<String>, isWithUserInput: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            // An empty list posts matchedFiles null, the same signal as finding no keys.
            if (null == keyFiles || keyFiles.isEmpty()) {
                matchedFiles.postValue(null)
            } else {
                progress.postValue(20f)
                val backPath = FileCopier.resolveBackupPath(context)
                matchedKey.postValue(backPath)
                CacheCleaner.reset()
                CacheCleaner.setProgressListener(object : ProgressListener {
                    override fun onProgress(f: Float) {
                        // Cleaner progress is shifted past the matching stage, so a report of 5
                        // shows as 25.
                        progress.postValue(20f + f)
                    }

                })
                CacheCleaner.setCallback(null)
                CacheCleaner.clean()

                progress.postValue(30f)
                //start decrypt
                var code: Int = -2
                val transferApp = AppPrefs.getInstance().getTransferApp(getApplication())
                val parentDir: String = when (transferApp) {
                    MessengerApp.WhatsApp.value -> {
                        AppConfig.waIosDbDir
                    }
                    MessengerApp.WABusiness.value -> {
                        AppConfig.waBusinessIosDbDir
                    }
                    MessengerApp.GBWhatsApp.value -> {
                        AppConfig.gbIosDbDir
                    }
                    else -> {
                        AppConfig.waIosDbDir
                    }
                }

                // The directory is joined by plain concatenation, so each db directory value must
                // end with a separator.
                val dbFile = File(parentDir + "msgstore.db")
                for (keyFile in keyFiles) {
                    // Only names containing crypt15 use the crypt15 routine. The crypt12 routine
                    // handles both crypt12 and crypt14.
                    code = if (backPath.contains("crypt15")) {
                        code = Crypt12.DecryptCrypt15ToDb(
                            backPath,
                            keyFile,
                            dbFile.absolutePath
                        )
                        var retryCount = 0
                        // A 0 result with no db file is retried while retryCount runs 0 to 10, so
                        // each key gets at most 12 calls. The loop ends early once the file
                        // appears or a nonzero code comes back.
                        while (code == 0 && retryCount <= 10 && !dbFile.exists()) {
                            code = Crypt12.DecryptCrypt15ToDb(backPath, keyFile, dbFile.absolutePath)
                            retryCount++
                        }
                        code
                    } else {
                        code = Crypt12.DecryptCrypt12ToDb(
                            backPath,
                            keyFile,
                            dbFile.absolutePath
                        )
                        var retryCount = 0
                        while (code == 0 && retryCount <= 10 && !dbFile.exists()) {
                            code = Crypt12.DecryptCrypt12ToDb(backPath, keyFile, dbFile.absolutePath)
                            retryCount++
                        }
                        code
                    }
                    // The first 0 result ends the loop even if the file never appeared; that case
                    // becomes -1 and no further keys are tried. Any other code moves on to the
                    // next key, so the last key's code is the one reported.
                    if (code == 0) {
                        if (dbFile.exists()) {
                            progress.postValue(100f)
                        } else {
                            code = -1
                        }
                        break
                    } else if (code == 109) {
                        if (!backPath.contains("crypt15")) {//crypt12和crypt14才需要校验key
                            if (DecryptKeyManager.isKeyFileEmpty(keyFile)) {
                                code = -109
                            }
                        }
                    }
                }
                // A new backup posts every code to resultCode. Otherwise only success is posted
                // there, and a failure posts matchedFiles null instead.
                if (isWithUserInput) {
                    resultCode.postValue(code)
                    LogReporter.submitIosLog("decrypt file to db in decrypt new : $code")
                } else {
                    if (code == 0) {
                        resultCode.postValue(code)
                    } else {
                        matchedFiles.postValue(null)
                    }
                    LogReporter.submitIosLog("decrypt file to db in decrypt match : $code")
                }
            }
        }
    }

    val resultCode = MutableLiveData<Int>()

    val requiredSize = MutableLiveData<Long>()
    val progress = MutableLiveData<Float>()
    val matchedFiles = MutableLiveData<List<String>>()
    val matchedKey = MutableLiveData<String>()

}
