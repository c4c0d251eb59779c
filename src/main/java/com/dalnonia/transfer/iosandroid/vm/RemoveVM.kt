package com.dalnonia.transfer.iosandroid.vm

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
 * Turns off the iPhone's backup password with the password the user typed, working in
 * AppConfig.iosRemoveDir. When the iPhone asks for its passcode to allow the change, needVerify is
 * posted; the result code of the call (0 = removed) is posted at the end.
 */
class RemoveVM(application: Application) : AndroidViewModel(application) {
    private val removeResult = MutableLiveData<Int?>()
    private val needVerify = MutableLiveData<Boolean>()

    fun getRemoveResult(): LiveData<Int?> = removeResult

    fun getNeedVerify(): LiveData<Boolean> = needVerify

    fun removePwd(pwd: String) {
        viewModelScope.launch(Dispatchers.IO) {
            File(AppConfig.iosRemoveDir).mkdirs()
            // The native side calls back while the iPhone waits for its passcode.
            val code = BackupHandle.TsRemoveBackupPwd(AppConfig.iosRemoveDir, pwd, object : BackupHandle.BackupCallback {
                override fun onProgress(progress: Double) {
                    needVerify.postValue(true)
                }
            })
            LogReporter.submitIosAndroidLog("remove pwd call :$code")
            removeResult.postValue(code)
        }
    }
}
