/*
 * Checks that a phone number belongs to a WhatsApp backup and resolves country names and dial
 * codes from a bundled JSON list. checkPhone first compares the number's tail with a suffix read
 * from the encrypted backup file, which depends on its crypt12, crypt14 or crypt15 extension. It
 * then asks the native database matcher to confirm the account, and posts the outcome to
 * phoneMatched. readCountryList loads the country list into memory and presets the country for the
 * device locale. match looks a dial code up in that list and loads the list first if it is
 * missing. All work runs on fresh background coroutines and reports only through LiveData.
 */
package com.dalnonia.transfer.merge.vm

import android.app.Application
import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalnonia.icarefone.common.jni.ConvertDB
import com.dalnonia.icarefone.common.jni.Crypt12
import com.dalnonia.transfer.ios.model.Country
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.Analytics
import unnamed.CacheCleaner
import unnamed.DecryptKeyManager
import unnamed.FileCopier
import unnamed.LogReporter
import unnamed.Platform

class MergePhoneVM(application: Application) : AndroidViewModel(application) {
    private val countries = MutableLiveData<List<Country>>()
    val countryName = MutableLiveData<String>()
    val dialCode = MutableLiveData<String>()
    val phoneMatched = MutableLiveData<Boolean>()
    fun checkPhone(context: Context, phone: String) {
        CoroutineScope(Dispatchers.IO).launch {
            CacheCleaner.reset()
            CacheCleaner.runFirstStep(null)
            val localPath = FileCopier.resolveBackupPath(context)
            LogReporter.submitMergeLog("check backup : $localPath")
            // "--" stays the suffix when the extension is not recognised or a native read fails. A
            // phone number normally does not end with it, so such backups fail the first check.
            var iosnum = "--"
            if (localPath.endsWith("crypt14")) {
                val str: Array<String> = arrayOf("")
                val r = Crypt12.GetTwoSuffixFromCrypt14(localPath, str)
                LogReporter.submitMergeLog("suffix phone num14 in auth :$r")
                // The native call fills str[0] only on success, which it signals by returning 0.
                // On any other result the "--" placeholder is kept.
                if (r == 0) {
                    iosnum = str[0]
                }
            } else if (localPath.endsWith("crypt12")) {
                iosnum = DecryptKeyManager.readFileTail(
                    File(localPath)
                )
            } else if (localPath.endsWith("crypt15")) {
                val str: Array<String> = arrayOf("")
                val r = Crypt12.GetTwoSuffixFromCrypt15(localPath, str)
                LogReporter.submitIosLog("suffix phone num15 in auth :$r")
                if (r == 0) {
                    iosnum = str[0]
                }
            }
            // The first check only compares the end of the typed number with the suffix. The full
            // account check follows below.
            if (!phone.endsWith(iosnum)) {
                phoneMatched.postValue(false)
                Analytics.logFunctionEvent(
                    context,
                    Platform.Merge,
                    "Number_Different1",
                    ""
                )
                return@launch
            }

            val dbDir = File(AppConfig.mergeBackupDir)
            if (dbDir.exists()) {
                val files = dbDir.listFiles()
                if (files != null && files.isNotEmpty()) {
                    // Only the first entry returned by listFiles is matched. listFiles gives no
                    // ordering, so the directory is expected to hold a single database.
                    val dbPath: File = files[0]

                    val r1 = ConvertDB.MatchAccount(phone, dbPath.absolutePath)
                    // A native result of 0 means the account matched. Any other value posts false
                    // and logs a second mismatch event.
                    phoneMatched.postValue(r1 == 0)
                    if (r1 != 0) {
                        Analytics.logFunctionEvent(
                            context,
                            Platform.Merge,
                            "Number_Different2",
                            ""
                        )
                    }

                    return@launch
                }
            }
            // Reached when the backup directory is missing or empty, which counts as no match.
            phoneMatched.postValue(false)
        }
    }

    fun match(context: Context, mCode: String) {
        CoroutineScope(Dispatchers.Default).launch {
            // When the list is not loaded yet, this only starts loading it and returns without
            // posting countryName. The caller must call match again once countries is filled.
            // Because postValue is delivered later on the main thread, an immediate retry may
            // still find it empty.
            if (countries.getValue() == null || countries.getValue()!!.isEmpty()) {
                readCountryList(context)
                return@launch
            }

            for (country in countries.getValue()!!) {
                // Dial code "1" is fixed to the entry with iso code "us" because several countries
                // share that code. Other codes take the first entry whose phoneCode equals mCode
                // exactly.
                if ((mCode == "1" && country.isoCode == "us") || (mCode != "1" && country.phoneCode == mCode)) {
                    countryName.postValue(country.name)
                    return@launch
                }
            }

            // An empty name tells observers that no country has this dial code.
            countryName.postValue("")
        }
    }

    //读取文件
    fun readCountryList(context: Context) {
        CoroutineScope(Dispatchers.Default).launch {
            val ow = context.assets.open("country.json")
            val builder = StringBuilder()
            val bytes = ByteArrayOutputStream()
            val b = ByteArray(1024)
            var len = 0
            ow.use {
                // Reads the whole asset in 1024-byte chunks, writing only the len bytes each read
                // returned, until read returns -1.
                while (ow.read(b).also { len = it } != -1) {
                    bytes.write(b, 0, len)
                }
            }
            builder.append(String(bytes.toByteArray(), Charsets.UTF_8))

            val resultList = Gson().fromJson<List<Country>>(
                builder.toString(),
                object :
                    TypeToken<List<Country>>() {}.type
            ) as ArrayList<Country>
            countries.postValue(resultList)
            val locale = Locale.getDefault()
            // The locale's region is lowercased so it can be compared with the lowercase isoCode
            // values, such as "us". A locale without a region leaves countryName and dialCode
            // unset.
            val cName = locale.country.lowercase(locale)
            if (!TextUtils.isEmpty(cName)) {
                for (country in resultList) {
                    if (country.isoCode == cName) {
                        countryName.postValue(country.name)
                        dialCode.postValue(country.phoneCode)
                        break
                    }
                }
            }
        }
    }

}
