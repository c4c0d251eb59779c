package com.dalnonia.transfer.merge.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnonia.icarefone.common.jni.BackupHandle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.LogReporter

/**
 * Turns off the backup password of the connected iPhone. The result code goes to removeResult
 * (0 = removed); while the iPhone waits for its passcode to allow the change, verifyRequest is
 * posted so the screen can ask the user to unlock it.
 */
class MergeRemoveVM(application: Application) : AndroidViewModel(application) {
    private val removeResult = MutableLiveData<Int>()
    private val verifyRequest = MutableLiveData<Boolean>()

    fun removeResult(): LiveData<Int> = removeResult

    fun verifyRequest(): LiveData<Boolean> = verifyRequest

    fun removePwd(pwd: String) {
        viewModelScope.launch(Dispatchers.IO) {
            File(AppConfig.mergeRemoveDir).mkdirs()
            val code = BackupHandle.TsRemoveBackupPwd(
                AppConfig.mergeRemoveDir,
                pwd,
                object : BackupHandle.BackupCallback {
                    override fun onProgress(curProgress: Double) {
                        verifyRequest.postValue(true)
                    }
                }
            )
            LogReporter.submitMergeLog("remove backup pwd call :$code")
            removeResult.postValue(code)
        }
    }
}
