package com.dalnonia.transfer.ios.vm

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
import unnamed.DecryptKeyManager
import unnamed.FormatUtils2
import unnamed.LogReporter
import unnamed.MessengerApp
import unnamed.ReadTokenStore

/**
 * Runs each verification step through the native AuthByCode call, posts the parsed JSON reply to
 * that step's LiveData and logs the raw reply.
 */
class SmsAuthVM(application: Application) : AndroidViewModel(application) {
    val smsResult: MutableLiveData<SmsAuthModel> = MutableLiveData()
    val authResult: MutableLiveData<AuthResultModel> = MutableLiveData()
    val keyResult: MutableLiveData<KeyResultModel> = MutableLiveData()
    val captchaSendResult: MutableLiveData<SmsAuthModel> = MutableLiveData()
    val captchaCheckResult: MutableLiveData<SmsAuthModel> = MutableLiveData()
    /**
     * Holds the last requested delivery channel: 0 in-app, 1 SMS, 2 voice. It is set even when
     * account or token is null and nothing is sent.
     */
    var mode: Int = 0
        private set
    var account: String? = null
    var token: String? = null
    var deviceId: String? = null
    var filePath: String? = null

    fun requestInAppCode() {
        mode = 0
        this.viewModelScope.launch(Dispatchers.Default) {
            if (account != null && token != null) {
                // The native call writes its JSON reply into rep[0]. If it stays empty, fromJson
                // returns null and null is posted.
                val rep = arrayOf("")
                Crypt12.AuthByCode(
                    6,
                    account,
                    token,
                    "",
                    rep
                )

                val result = Gson().fromJson(rep[0], SmsAuthModel::class.java)
                // The captcha status is fetched in this same coroutine, so captchaCheckResult is
                // posted before smsResult.
                if (result != null && result.isNeedCaptcha()) {
                    requestCaptchaStatus(account!!, token!!)
                }
                smsResult.postValue(result)
                LogReporter.instance.submitIosLog("request in-app code in sms :" + rep[0])
            }
        }
    }


    fun requestSmsCode() {
        mode = 1
        this.viewModelScope.launch(Dispatchers.Default) {
            if (account != null && token != null) {
                val rep = arrayOf("")
                Crypt12.AuthByCode(
                    1,
                    account,
                    token,
                    "",
                    rep
                )

                val result = Gson().fromJson(rep[0], SmsAuthModel::class.java)
                if (result != null && result.isNeedCaptcha()) {
                    requestCaptchaStatus(account!!, token!!)
                }
                smsResult.postValue(result)
                LogReporter.instance.submitIosLog("request sms code in sms :" + rep[0])
            }
        }
    }

    fun requestVoiceCode() {
        mode = 2
        this.viewModelScope.launch(Dispatchers.Default) {
            if (account != null && token != null) {
                val rep = arrayOf("")
                Crypt12.AuthByCode(
                    2,
                    account,
                    token,
                    "",
                    rep
                )

                val result = Gson().fromJson(rep[0], SmsAuthModel::class.java)
                if (result != null && result.isNeedCaptcha()) {
                    requestCaptchaStatus(account!!, token!!)
                }
                smsResult.postValue(result)
                LogReporter.instance.submitIosLog("request voice code in sms :" + rep[0])
            }
        }
    }

    /**
     * The verification reply is parsed as AuthResultModel and goes to authResult, not smsResult.
     */
    fun checkCode(code: String) {
        this.viewModelScope.launch(Dispatchers.Default) {
            if (account != null && token != null) {
                val rep = arrayOf("")
                Crypt12.AuthByCode(
                    3,
                    account,
                    token,
                    code,
                    rep
                )

                val result = Gson().fromJson(rep[0], AuthResultModel::class.java)
                authResult.postValue(result)
                LogReporter.instance.submitIosLog("check code correct in sms :" + rep[0])
            }
        }
    }

    fun loadCheckCaptcha() {
        this.viewModelScope.launch(Dispatchers.IO) {
            // Copying to locals keeps the null checks valid even if the properties change while
            // this runs.
            val acc = account
            if (acc != null) {
                val tok = token
                if (tok != null) {
                    requestCaptchaStatus(acc, tok)
                }
            }
        }
    }

    /**
     * This has no launch of its own and blocks the caller's thread. Its second parameter receives
     * the token.
     */
    private fun requestCaptchaStatus(acc: String, code: String) {
        val rep = arrayOf("")
        Crypt12.AuthByCode(4, acc, code, "", rep)
        val result = Gson().fromJson(rep[0], SmsAuthModel::class.java)
        captchaCheckResult.postValue(result)
        LogReporter.instance.submitIosLog("request check captcha :" + rep[0])
    }

    fun sendCheckCaptcha(code: String) {
        this.viewModelScope.launch(Dispatchers.Default) {
            val rep = arrayOf("")
            // This overload takes the captcha text as an extra argument after the empty string.
            Crypt12.AuthByCode(5, account, token, "", code, rep)
            val result = Gson().fromJson(rep[0], SmsAuthModel::class.java)
            captchaSendResult.postValue(result)
            LogReporter.instance.submitIosLog("send check captcha :" + rep[0])
        }
    }

    fun fetchDecryptKey(context: Context) {
        this.viewModelScope.launch(Dispatchers.Default) {
            if (account != null && token != null && filePath != null) {
                val buddyToken = ReadTokenStore.instance.resolveToken(context, "buddy")
                val sunnyToken = ReadTokenStore.instance.resolveToken(context, "sunny")

                val time: Long
                // From API 30 the modification time comes from the stored backup URI. filePath is
                // still used for the suffix and for decryption.
                if (Build.VERSION.SDK_INT >= 30) {
                    val backupFile = AppPrefs.instance.getBackupFile(context)
                    val file = DocumentFile.fromSingleUri(getApplication(), Uri.parse(backupFile?.path))
                    time = file?.lastModified()!!
                } else {
                    val file = File(filePath!!)
                    time = file.lastModified()
                }
                val timeStamp = FormatUtils2.formatFileTime(time)
                val cryptVersionSuffix = DecryptKeyManager.cryptVersionSuffix(filePath!!)
                // For account "123" and token "abc" this gives "123-abc_" followed by the
                // timestamp and then the suffix.
                val fileName = "${account}-${token}" + "_${timeStamp}${cryptVersionSuffix}"
                // An unknown or unset transfer app falls back to the WhatsApp directory.
                val path = when (AppPrefs.instance.getTransferApp(getApplication())) {
                    MessengerApp.WhatsApp.key -> AppConfig.waIosKeyDir + fileName
                    MessengerApp.WABusiness.key -> AppConfig.waBusinessIosKeyDir + fileName
                    MessengerApp.GBWhatsApp.key -> AppConfig.gbIosKeyDir + fileName
                    else -> AppConfig.waIosKeyDir + fileName
                }
                val backupPassword = AppPrefs.instance.getBackupPassword(context)
                // The key input joins account and token with no separator, unlike the file name.
                // The same path is posted together with the key.
                val key = DecryptKeyManager.decryptWithRetry(0, filePath!!, backupPassword, "${account}${token}", path, buddyToken, sunnyToken)
                keyResult.postValue(KeyResultModel(path, key))
            }
        }
    }
}
