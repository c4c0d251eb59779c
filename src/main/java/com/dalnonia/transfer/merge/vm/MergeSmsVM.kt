package com.dalnonia.transfer.merge.vm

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
import com.dalnonia.transfer.ios.model.AuthResultModel
import com.dalnonia.transfer.ios.model.KeyResultModel
import com.dalnonia.transfer.ios.model.SmsAuthModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.BackupAppType
import unnamed.DecryptKeyManager
import unnamed.FileCopier
import unnamed.FormatUtils
import unnamed.LogReporter
import unnamed.RefreshCallback

class MergeSmsVM(application: Application) : AndroidViewModel(application) {
    val smsAuthLiveData = MutableLiveData<SmsAuthModel?>()
    val authResultLiveData = MutableLiveData<AuthResultModel?>()
    val keyResultLiveData = MutableLiveData<KeyResultModel?>()
    val refreshLiveData = MutableLiveData<Boolean?>()
    var account: String? = null
        private set

    // 判断是哪种类型请求，0：InApp  1：SMS 2:Voice
    var requestType: Int = 0
        private set
    var password: String? = null
        private set

    var backupPath: String? = null
        private set

    var authToken: String? = null

    fun checkCode(code: String) {
        viewModelScope.launch(Dispatchers.Default) {
            if (account != null && password != null) {
                val textResult = arrayOf("")
                Crypt12.AuthByCode(3, account, password, code, textResult)
                val model: AuthResultModel? = Gson().fromJson<AuthResultModel?>(
                    textResult[0], AuthResultModel::class.java
                )
                authResultLiveData.postValue(model)
                LogReporter.submitMergeLog("check code correct in sms :" + textResult[0])
            }
        }
    }

    fun getDecryptKey(context: Context, orderId: String, token: String) {
        viewModelScope.launch(Dispatchers.Default) {
            if (account != null && password != null && backupPath != null) {
                var lastTime: Long? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val backupPath =
                        AppPrefs.getInstance().getBackupFile(context)?.path
                    val documentFile =
                        DocumentFile.fromSingleUri(context, Uri.parse(backupPath))
                    lastTime = documentFile?.lastModified()
                } else {
                    val file = File(backupPath!!)
                    lastTime = file.lastModified()
                }
                val cryptSuffix: String = DecryptKeyManager.cryptVersionSuffix(backupPath!!)
                val backupName = "$account-$password" + "_" + FormatUtils.formatTime(
                    lastTime!!
                ) + cryptSuffix
                val appName = AppPrefs.getInstance().getMergeApp(context)
                val keyFilePath: String?
                if (appName == BackupAppType.WhatsApp.appName) {
                    keyFilePath = AppConfig.waIosKeyDir + backupName
                } else if (appName == BackupAppType.WABusiness.appName) {
                    keyFilePath = AppConfig.waBusinessIosKeyDir + backupName
                } else if (appName == BackupAppType.GBWhatsApp.appName) {
                    keyFilePath = AppConfig.gbIosKeyDir + backupName
                } else {
                    keyFilePath = AppConfig.waIosKeyDir + backupName
                }

                val appBackupPassword = AppPrefs.getInstance().getBackupPassword(context)
                val accountPassword: String = account + password
                val keySuccess: Int = DecryptKeyManager.decryptWithRetry(
                    0, backupPath!!,
                    appBackupPassword, accountPassword, keyFilePath, orderId, token
                )
                keyResultLiveData.postValue(
                    KeyResultModel(
                        keyFilePath,
                        keySuccess
                    )
                )
            }
        }
    }

    fun setBackupPath(backupPath: String?) {
        this.backupPath = backupPath
    }


    fun setAccount(account: String?) {
        this.account = account
    }

    fun requestInAppCode() {
        requestType = 0
        viewModelScope.launch(Dispatchers.Default) {
            if (account != null && password != null) {
                val textResult = arrayOf("")
                Crypt12.AuthByCode(6, account, password, "", textResult)
                val model: SmsAuthModel? = Gson().fromJson<SmsAuthModel?>(
                    textResult[0], SmsAuthModel::class.java
                )
                smsAuthLiveData.postValue(model)
                LogReporter.submitIosLog("request in-app code in sms :" + textResult[0])
            }
        }
    }

    fun setPassword(password: String?) {
        this.password = password
    }

    fun requestSmsCode() {
        requestType = 1
        viewModelScope.launch(Dispatchers.Default) {
            if (account != null && password != null) {
                val textResult = arrayOf("")
                Crypt12.AuthByCode(1, account, password, "", textResult)
                val model: SmsAuthModel? = Gson().fromJson<SmsAuthModel?>(
                    textResult[0], SmsAuthModel::class.java
                )
                smsAuthLiveData.postValue(model)
                LogReporter.submitMergeLog("request sms code in sms :" + textResult[0])
            }
        }
    }

    fun requestVoiceCode() {
        requestType = 2
        viewModelScope.launch(Dispatchers.Default) {
            if (account != null && password != null) {
                val textResult = arrayOf("")
                Crypt12.AuthByCode(2, account, password, "", textResult)
                val model: SmsAuthModel? = Gson().fromJson<SmsAuthModel?>(
                    textResult[0], SmsAuthModel::class.java
                )
                smsAuthLiveData.postValue(model)
                LogReporter.submitMergeLog("request voice code in sms :" + textResult[0])
            }
        }
    }

    fun searchNewBackup(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            val mergeApp = AppPrefs.getInstance().getMergeApp(context)
            FileCopier.refreshBackupIfChanged(context, mergeApp, object : RefreshCallback {
                override fun onRefresh() {
                    val newBackupPath = FileCopier.resolveBackupPath(context)
                    // backupPath 改变
                    setBackupPath(newBackupPath)
                    refreshLiveData.postValue(true)
                }
            })
        }
    }
}
