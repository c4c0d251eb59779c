package com.dalnonia.transfer.iosandroid.vm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.dalnonia.icarefone.common.jni.Crypt12
import com.dalnonia.transfer.ios.model.AuthResultModel
import com.dalnonia.transfer.ios.model.KeyResultModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.LogReporter

/**
 * The account step of the iPhone to Android flow: firstKey is the country code and secondKey the
 * phone number. A key cached for the account is used as it is; otherwise the account is checked
 * with the key service (AuthByCode mode 0), and a verified account gets its key at once.
 */
class PhoneInputiOSVM(application: Application) : AndroidViewModel(application) {
    var firstKey: String? = null
    var secondKey: String? = null

    /**
     * The cached key file's path, or "" when the account has none.
     */
    val cacheKeyPath = MutableLiveData<String?>()
    val authResult = MutableLiveData<AuthResultModel?>()
    val keyResult = MutableLiveData<KeyResultModel?>()

    fun checkCacheKey() {
        viewModelScope.launch(Dispatchers.IO) {
            val code = firstKey
            val phone = secondKey
            if (code.isNullOrEmpty() || phone.isNullOrEmpty()) {
                cacheKeyPath.postValue("")
                return@launch
            }
            cacheKeyPath.postValue(RestoreKeyStore.findCachedKey(getApplication(), code, phone))
        }
    }

    fun authByCode() {
        viewModelScope.launch(Dispatchers.Default) {
            val rep = arrayOf("")
            Crypt12.AuthByCode(0, firstKey, secondKey, "", rep)
            val result = Gson().fromJson(rep[0], AuthResultModel::class.java)
            authResult.postValue(result)
            LogReporter.submitIosAndroidLog("auth account :" + rep[0])
        }
    }

    fun getEncryptKey(context: Context) {
        viewModelScope.launch(Dispatchers.Default) {
            val code = firstKey
            val phone = secondKey
            if (code.isNullOrEmpty() || phone.isNullOrEmpty()) {
                keyResult.postValue(null)
                return@launch
            }
            keyResult.postValue(RestoreKeyStore.fetchKey(context, code, phone))
        }
    }
}
