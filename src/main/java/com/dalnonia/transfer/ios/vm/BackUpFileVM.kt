package com.dalnonia.transfer.ios.vm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnonia.transfer.common.model.BackupFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.BackupFileFinder
import unnamed.CacheCleaner
import unnamed.FormatUtils2
import unnamed.LogReporter
import unnamed.MessengerApp
import java.io.File

class BackUpFileVM(application: Application) : AndroidViewModel(application) {

    fun fetchFile(path: String?) {
        // The lookup runs on IO and posts its result, but the cleanup and logging below run at
        // once without waiting for it.
        viewModelScope.launch((Dispatchers.IO)) {
            fileLiveData.postValue(BackupFileFinder.findBackupFile(path))
        }
        CacheCleaner.clean()
        LogReporter.logAppVersions(getApplication())
    }
    fun queryHistory(context: Context, backupFile: BackupFile) {
        viewModelScope.launch((Dispatchers.IO)) {
            // A missing update time is formatted as 0.
            val update = backupFile.update ?: 0L
            // a backup counts as already present when a key file name contains its formatted timestamp
            val target = FormatUtils2.formatFileTime(update)
            // A null or empty target must stop here, because every file name contains an empty
            // string and would count as a match.
            if (target.isNullOrEmpty()) {
                existsLiveData.postValue(false)
                return@launch
            }
            val transferApp = AppPrefs.getInstance().getTransferApp(context)
            val path: String = when (transferApp) {
                MessengerApp.WhatsApp.value -> {
                    AppConfig.waIosKeyDir
                }
                MessengerApp.WABusiness.value -> {
                    AppConfig.waBusinessIosKeyDir
                }
                MessengerApp.GBWhatsApp.value -> {
                    AppConfig.gbIosKeyDir
                }
                else -> {
                    AppConfig.waIosKeyDir
                }
            }
            // A missing or unreadable key directory makes listFiles return null, which falls
            // through to false, so each call posts exactly one result.
            File(path).listFiles()?.run {
                for (f in this) {
                    if (f.name.contains(target)) {
                        existsLiveData.postValue(true)
                        return@launch
                    }
                }
            }
            existsLiveData.postValue(false)
        }
    }
    val existsLiveData = MutableLiveData<Boolean>()
    val fileLiveData = MutableLiveData<BackupFile>()
}
