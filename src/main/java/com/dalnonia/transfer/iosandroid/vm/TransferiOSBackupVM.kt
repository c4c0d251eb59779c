/*
 * Runs a USB backup of an iOS device on a background coroutine and reports its state through four
 * LiveData fields. startTransfer posts staged progress, checks free space and the device version,
 * then picks a backup type from the stored restore app and calls TsUsbBackup. During the backup,
 * the nested callbacks post rescaled progress. At the end it posts the duration, progress 100 and
 * the result code.
 */
package com.dalnonia.transfer.iosandroid.vm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnonia.icarefone.common.jni.BackupHandle
import com.dalnonia.transfer.iosandroid.model.RestoreApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.CacheCleaner
import unnamed.FreeSpaceChecker
import unnamed.ProgressListener

class TransferiOSBackupVM(application: Application) : AndroidViewModel(application) {
    /**
     * Holds -99 when free space is too low, otherwise the code that TsUsbBackup returns.
     */
    val resultCode = MutableLiveData<Int>()
    val progress = MutableLiveData<Int>()
    val duration = MutableLiveData<Long>()
    /**
     * Set to true only by checkProductVersion. Set to false on low space, at the end of a
     * transfer, or when the callback reports exactly 200.
     */
    val supported = MutableLiveData<Boolean>()
    private var transferJob: Job? = null

    fun checkProductVersion() {
        try {
            val result = BackupHandle.TsGetProductVersion()
            // A version string with no dot is ignored, leaving supported unchanged.
            if (result?.contains(".") == true) {
                val targetIOS = result.split(".")
                // iOS 16.1 and later, so "16.1.2" and "17.0" pass. A non-numeric part throws, and
                // the catch below absorbs it. This method only ever posts true, never false.
                if (targetIOS.isNotEmpty() && (targetIOS[0].toInt() > 16 || targetIOS[0].toInt() == 16 && targetIOS.size >= 2 && targetIOS[1].toInt() >= 1)) {
                    supported.postValue(true)
                }
                // 15.7.1 is accepted as an exception
                if (result == "15.7.1") {
                    supported.postValue(true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startTransfer(context: Context) {
        val startTime = System.currentTimeMillis()
        // The earlier job is cancelled first, so only one transfer job is stored. startTime is
        // taken before launch, so time spent waiting to start counts toward duration.
        transferJob?.cancel()
        
        transferJob = viewModelScope.launch(Dispatchers.IO) {
            progress.postValue(0)
            val cacheCleaner = CacheCleaner.instance
            cacheCleaner.addListener(ProgressReporter(this@TransferiOSBackupVM))
            progress.postValue(10)
            cacheCleaner.addOffsetListener(OffsetProgressReporter(this@TransferiOSBackupVM))
            progress.postValue(20)
            
            // Below 300,000,000 the coroutine ends here, so duration and progress 100 are never
            // posted.
            if (FreeSpaceChecker.getFreeSpace(context) < 300_000_000L) {
                resultCode.postValue(-99)
                supported.postValue(false)
                return@launch
            }
            
            checkProductVersion()
            val app = AppPrefs.getInstance().getRestoreApp(context)
            // A null or unknown restore app falls back to type 0, the same as WhatsApp.
            val backupType = when (app) {
                RestoreApp.WhatsApp.value -> 0
                RestoreApp.WABusiness.value -> 1
                else -> 0
            }
            val code = BackupHandle.TsUsbBackup(AppConfig.iosBackupDir, backupType, BackupProgressCallback(this@TransferiOSBackupVM))
            // Whole seconds by integer division, for example 125,400 ms gives 125.
            val delay = (System.currentTimeMillis() - startTime) / 1000
            duration.postValue(delay)
            progress.postValue(100)
            resultCode.postValue(code)
            supported.postValue(false)
        }
    }

    override fun onCleared() {
        super.onCleared()
        transferJob?.cancel()
    }

    private class ProgressReporter(private val vm: TransferiOSBackupVM) : ProgressListener {
        override fun onProgress(progress: Float) {
            vm.progress.postValue(progress.toInt())
        }
    }

    private class OffsetProgressReporter(private val vm: TransferiOSBackupVM) : ProgressListener {
        override fun onProgress(progress: Float) {
            // Shifts the reported value up by ten, so 5.7 posts 15.
            vm.progress.postValue(progress.toInt() + 10)
        }
    }

    private class BackupProgressCallback(private val vm: TransferiOSBackupVM) : BackupHandle.BackupCallback {
        override fun onProgress(progress: Double) {
            // Exactly 200 is not treated as a percentage; it only posts false to supported.
            if (progress == 200.0) {
                vm.supported.postValue(false)
                return
            }
            // Maps 0 to 100 onto 20 to 100, following the staged 20 posted earlier, so 50 gives
            // 60. Values from 97.5 up reach 98 and are held there, so only the final post shows
            // 100.
            val originalProgress = ((progress / 100) * 80).toInt() + 20
            val finalProgress = if (originalProgress >= 98) 98 else originalProgress
            vm.progress.postValue(finalProgress)
        }
    }
}
