/*
 * Runs the merge-from-iOS backup on an IO coroutine and reports its progress, result code and an
 * iOS-version flag through LiveData. startTransfer clears caches in two steps, aborts when free
 * space is too low, checks the device's iOS version, then runs the native USB backup for the
 * chosen app type. Progress is split into bands: 0–10 for the first cache step, 10–20 for the
 * second, 20–98 for the backup, then 100 when it returns.
 */
package com.dalnonia.transfer.merge.vm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dalnonia.icarefone.common.jni.BackupHandle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.BackupAppType
import unnamed.CacheCleaner
import unnamed.FreeSpaceChecker
import unnamed.ProgressListener

/**
 * Holds one transfer job at a time; the three LiveData fields are the only output and are posted
 * from background threads.
 */
class MergeFetchiOSVM(application: Application) : AndroidViewModel(application) {
    private var job: Job? = null
    val resultCode = MutableLiveData<Int>()
    val progress = MutableLiveData<Int>()


    val iosVersionSupported = MutableLiveData<Boolean>()

    /**
     * 检查iOS版本: 16.1及以上(含17.0等更高主版本), 或版本为15.7.1时视为支持
     */
    private fun checkIosVersion() {
        // This only ever posts true, so an unsupported version leaves iosVersionSupported at
        // whatever value it already had. Any parse failure, such as a non-numeric part, is caught
        // and posts nothing.
        try {
            val iosVer = BackupHandle.TsGetProductVersion()
            // A version string without a dot, such as "16", is skipped entirely.
            if (iosVer != null && iosVer.contains(".")) {
                val verNumStr: List<String> =
                    iosVer.split(".")
                if (verNumStr.isNotEmpty()) {
                    val verNum: Int =
                        Integer.parseInt(verNumStr[0])
                    // Within major 16 the second part must be at least 1, so "16.0" is not
                    // supported while "16.1" and "17.0" are.
                    if (verNum > 16 || (verNum == 16 && verNumStr.size >= 2 && Integer.parseInt(
                            verNumStr[1]
                        ) >= 1)
                    ) {
                        iosVersionSupported.postValue(true)
                    }
                }
                // Checked even after the major/minor test, so an exact "15.7.1" match also counts
                // as supported.
                when (iosVer) {
                    "15.7.1" -> iosVersionSupported.postValue(true)
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    fun startTransfer(context: Context) {
        // Cancels any earlier run before starting a new one, so two runs are not started side by
        // side.
        job?.cancel()
        job = CoroutineScope(Dispatchers.IO).launch {
            progress.postValue(0)
            CacheCleaner.runFirstStep(object : ProgressListener {
                override fun onProgress(p: Float) {
                    // Progress from the first cleaning step is posted unchanged.
                    progress.postValue(p.toInt())
                }
            })
            progress.postValue(10)
            CacheCleaner.runSecondStep(object : ProgressListener {
                override fun onProgress(p: Float) {
                    // The second cleaning step is shifted up by 10 so it follows the first.
                    progress.postValue(p.toInt() + 10)
                }
            })
            progress.postValue(20)
            val freeSpace = FreeSpaceChecker.getFreeSpace(context)
            // If free space is below 300000000, the run stops with result -99 and the version flag
            // set to false. The backup is never started.
            if (freeSpace < 300000000L) {
                resultCode.postValue(-99)
                iosVersionSupported.postValue(false)
                return@launch
            }

            checkIosVersion()
            var wa = AppPrefs.getInstance().getMergeApp(getApplication())
            // The app selector passed to the backup is 1 for WABusiness and 0 for WhatsApp or any
            // other stored value.
            var sk = 0
            if (wa == BackupAppType.WhatsApp.value) {
                sk = 0
            } else if (wa == BackupAppType.WABusiness.value) {
                sk = 1
            }

            val nn = BackupHandle.TsUsbBackup(
                AppConfig.mergeBackupDir,
                sk,
                object : BackupHandle.BackupCallback {
                    override fun onProgress(curProgress: Double) {
                        // A reported value of exactly 200.0 is not treated as progress. It only
                        // sets the version flag to false.
                        if (curProgress == 200.0) {
                            iosVersionSupported.postValue(false)
                            return
                        }
                        // Maps backup progress 0–100 onto the 20–100 band. For example, 50.0 gives
                        // 20 + 40 = 60, and 100.0 gives 100, which is capped to 98 so 100 appears
                        // only after the native call returns.
                        val t = curProgress / 100 * 80
                        var p = 20 + t.toInt()
                        if (p >= 98) {
                            p = 98
                        }
                        progress.postValue(p)
                    }

                }
            )
            progress.postValue(100)
            // The native return value is posted unchanged as the result code.
            resultCode.postValue(nn)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops an unfinished transfer when the ViewModel is cleared.
        job?.cancel()
    }
}
