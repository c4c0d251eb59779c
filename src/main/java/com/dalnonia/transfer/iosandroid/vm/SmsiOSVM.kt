package com.dalnonia.transfer.iosandroid.vm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.dalnonia.icarefone.common.jni.Crypt12
import com.dalnonia.transfer.ios.model.AuthResultModel
import com.dalnonia.transfer.ios.model.KeyResultModel
import com.dalnonia.transfer.ios.model.SmsAuthModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.LogReporter

/**
 * The code step of the iPhone to Android flow. Each request goes through the native AuthByCode
 * (6 in-app code, 1 SMS, 2 voice, 3 check the code, 4 captcha image, 5 check the captcha) with the
 * country code as account and the phone number as token; the JSON reply is parsed and posted. A
 * code that checks out fetches the account's key, which is posted on keyResult.
 */
class SmsiOSVM(application: Application) : AndroidViewModel(application) {
    var country: String? = null
    var phone: String? = null

    /**
     * The device that holds the account now, as the key service named it; an in-app code is sent
     * to it.
     */
    var oldDevice: String? = null

    val currentPhone: String? get() = oldDevice?.takeIf { it.isNotEmpty() }
    /**
     * The country code as shown before the number, e.g. "+44".
     */
    val countryCode: String? get() = country?.let { "+$it" }

    /**
     * The phone number with all but its last four digits hidden.
     */
    val maskedPhone: String?
        get() = phone?.let { if (it.length > 4) "*".repeat(it.length - 4) + it.takeLast(4) else it }

    /**
     * The channel of the last code request: 0 in-app, 1 SMS, 2 voice.
     */
    var sendType: Int = 0
        private set

    val smsModelData = MutableLiveData<SmsAuthModel?>()
    val authResult = MutableLiveData<AuthResultModel?>()
    val keyResult = MutableLiveData<KeyResultModel?>()
    private val captchaLiveData = MutableLiveData<SmsAuthModel?>()
    private val verifyLiveData = MutableLiveData<SmsAuthModel?>()

    fun getCaptchaLiveData(): LiveData<SmsAuthModel?> = captchaLiveData

    fun getVerifyLiveData(): LiveData<SmsAuthModel?> = verifyLiveData

    fun resendInApp() = requestCode(0)

    fun resendSms() = requestCode(1)

    fun requestVoiceCode() = requestCode(2)

    fun requestInAppCode(context: Context) = requestCode(0)

    private fun requestCode(type: Int) {
        sendType = type
        viewModelScope.launch(Dispatchers.Default) {
            val account = country
            val token = phone
            if (account == null || token == null) {
                smsModelData.postValue(null)
                return@launch
            }
            val mode = when (type) {
                0 -> 6
                1 -> 1
                else -> 2
            }
            val rep = arrayOf("")
            Crypt12.AuthByCode(mode, account, token, "", rep)
            val result = Gson().fromJson(rep[0], SmsAuthModel::class.java)
            // The captcha is fetched before the reply is posted, so the captcha dialog finds it.
            if (result != null && result.isNeedCaptcha()) {
                loadCaptcha(account, token)
            }
            smsModelData.postValue(result)
            LogReporter.submitIosAndroidLog("request code $mode :" + rep[0])
        }
    }

    fun submitCode(code: String) {
        viewModelScope.launch(Dispatchers.Default) {
            val account = country
            val token = phone
            if (account == null || token == null) {
                authResult.postValue(null)
                return@launch
            }
            val rep = arrayOf("")
            Crypt12.AuthByCode(3, account, token, code, rep)
            val result = Gson().fromJson(rep[0], AuthResultModel::class.java)
            LogReporter.submitIosAndroidLog("check code :" + rep[0])
            if (result != null && result.isSuccess) {
                keyResult.postValue(RestoreKeyStore.fetchKey(getApplication(), account, token))
            } else {
                authResult.postValue(result)
            }
        }
    }

    fun requestCaptcha() {
        viewModelScope.launch(Dispatchers.Default) {
            val account = country
            val token = phone
            if (account == null || token == null) {
                captchaLiveData.postValue(null)
                return@launch
            }
            loadCaptcha(account, token)
        }
    }

    private fun loadCaptcha(account: String, token: String) {
        val rep = arrayOf("")
        Crypt12.AuthByCode(4, account, token, "", rep)
        captchaLiveData.postValue(Gson().fromJson(rep[0], SmsAuthModel::class.java))
        LogReporter.submitIosAndroidLog("request captcha :" + rep[0])
    }

    /**
     * A captcha that checks out sends the code again on the last channel.
     */
    fun verifyCaptcha(code: String?) {
        viewModelScope.launch(Dispatchers.Default) {
            val rep = arrayOf("")
            Crypt12.AuthByCode(5, country, phone, "", code ?: "", rep)
            val result = Gson().fromJson(rep[0], SmsAuthModel::class.java)
            verifyLiveData.postValue(result)
            LogReporter.submitIosAndroidLog("check captcha :" + rep[0])
            if (result != null && result.isSuccess()) {
                requestCode(sendType)
            }
        }
    }
}
