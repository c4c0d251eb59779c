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
 * The phone number step before a backup key is fetched: checks that the number is the backup's
 * own, asks the account's state (mode 0 of the native AuthByCode) and, for a verified account,
 * fetches the key.
 */
class PhoneCountryVM(application: Application) : AndroidViewModel(application) {
    /** Path of the backup to decrypt (the "crypt" extra). */
    var countryCode: String? = null
    /** Dial code without "+". */
    var verifyCode: String? = null
    var phoneNumber: String? = null

    /** False when the number does not end with the digits the backup was made for. */
    val authSuccess = MutableLiveData<Boolean>()
    val authResult = MutableLiveData<AuthResultModel?>()
    val keyResult = MutableLiveData<KeyResultModel?>()

    fun authByCode() {
        viewModelScope.launch(Dispatchers.Default) {
            val crypt = countryCode
            val account = verifyCode
            val token = phoneNumber
            if (account == null || token == null) return@launch
            if (crypt != null && !token.endsWith(readBackupSuffix(crypt))) {
                LogReporter.submitIosLog("phone differs from backup")
                authSuccess.postValue(false)
                return@launch
            }
            authSuccess.postValue(true)
            val rep = arrayOf("")
            Crypt12.AuthByCode(0, account, token, "", rep)
            val result = Gson().fromJson(rep[0], AuthResultModel::class.java)
            authResult.postValue(result)
            LogReporter.submitIosLog("auth state in phone :" + rep[0])
        }
    }

    /**
     * The last digits of the number the backup was made for: crypt14 and crypt15 keep them in
     * their header, crypt12 in its last two bytes. "--" when they cannot be read, which no number
     * ends with.
     */
    private fun readBackupSuffix(crypt: String): String {
        val out = arrayOf("")
        return when {
            crypt.endsWith("crypt15") -> if (Crypt12.GetTwoSuffixFromCrypt15(crypt, out) == 0) out[0] else "--"
            crypt.endsWith("crypt14") -> if (Crypt12.GetTwoSuffixFromCrypt14(crypt, out) == 0) out[0] else "--"
            else -> DecryptKeyManager.readFileTail(File(crypt))
        }
    }

    fun getDecryptKey(context: Context) {
        viewModelScope.launch(Dispatchers.Default) {
            val crypt = countryCode
            val account = verifyCode
            val token = phoneNumber
            if (crypt == null || account == null || token == null) return@launch
            val buddyToken = ReadTokenStore.resolveToken(context, "buddy")
            val sunnyToken = ReadTokenStore.resolveToken(context, "sunny")
            val time: Long = if (Build.VERSION.SDK_INT >= 30) {
                val backupFile = AppPrefs.instance.getBackupFile(context)
                DocumentFile.fromSingleUri(context, Uri.parse(backupFile?.path))?.lastModified() ?: 0L
            } else {
                File(crypt).lastModified()
            }
            // Named as SmsAuthVM and DecryptKeyManager name key files, so the backup list finds it.
            val fileName = "${account}-${token}" + "_${FormatUtils2.formatFileTime(time)}" +
                    DecryptKeyManager.cryptVersionSuffix(crypt)
            val dir = when (AppPrefs.instance.getTransferApp(context)) {
                MessengerApp.WABusiness.value -> AppConfig.waBusinessIosKeyDir
                MessengerApp.GBWhatsApp.value -> AppConfig.gbIosKeyDir
                else -> AppConfig.waIosKeyDir
            }
            File(dir).mkdirs()
            val path = dir + fileName
            val backupPassword = AppPrefs.instance.getBackupPassword(context)
            val code = DecryptKeyManager.decryptWithRetry(
                0, crypt, backupPassword, "${account}${token}", path, buddyToken, sunnyToken
            )
            LogReporter.submitIosLog("get key in phone :$code")
            keyResult.postValue(KeyResultModel(path, code))
        }
    }
}
