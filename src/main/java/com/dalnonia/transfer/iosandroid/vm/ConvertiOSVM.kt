package com.dalnonia.transfer.iosandroid.vm

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnonia.icarefone.common.jni.ConvertDB
import com.dalnonia.transfer.iosandroid.model.RestoreApp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.LogReporter

/**
 * Converts the iPhone backup into the Android messenger's data with ConvertDB.IOSToAndroid:
 * msgstore.db goes to AppConfig.iosAndroidDbDir, the media and their map
 * (IosToAndroidFileMap.json, read as MediaiOSModel) to AppConfig.iosAndroidResourceDir.
 * Progress runs 0–10 for the preparation and 10–100 during the native conversion; the result is
 * the native code (0 = success), or -1 when the backup holds no chat database.
 */
class ConvertiOSVM(application: Application) : AndroidViewModel(application) {
    val progress = MutableLiveData<Float>()
    val convertResult = MutableLiveData<Int>()

    fun startConvert(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            progress.postValue(0f)
            LogReporter.submitIosAndroidLog("start convert")
            val app = AppPrefs.getInstance().getRestoreApp(context)
            val mode = if (app == RestoreApp.WABusiness.value) 1 else 0
            // Each run starts from empty output folders.
            for (dir in arrayOf(AppConfig.iosAndroidDbDir, AppConfig.iosAndroidResourceDir)) {
                File(dir).deleteRecursively()
                File(dir).mkdirs()
            }
            progress.postValue(10f)
            val backupFolder = IosBackupFiles.findBackupFolder(app)
            if (backupFolder == null) {
                LogReporter.submitIosAndroidLog("convert no ios backup")
                convertResult.postValue(-1)
                return@launch
            }
            copyConfigFromAssets(context)
            val code = ConvertDB.IOSToAndroid(
                mode, backupFolder.absolutePath, AppConfig.iosAndroidResourceDir,
                AppConfig.iosAndroidDbDir, object : ConvertDB.OnProgressListener {
                    // The native side reports (done, total), as for AndroidToIOS.
                    override fun OnProgressChange(done: Double, total: Double) {
                        if (total > 0) {
                            progress.postValue((done / total * 90.0).toFloat() + 10f)
                        }
                    }
                })
            LogReporter.submitIosAndroidLog("convert android call :$code")
            if (code == 0) {
                progress.postValue(100f)
            }
            convertResult.postValue(code)
        }
    }

    /**
     * The native library reads its log settings from tslogsdk_config.ini in the log folder.
     */
    private fun copyConfigFromAssets(context: Context) {
        val dir = File(AppConfig.logDir)
        dir.mkdirs()
        val target = File(dir, "tslogsdk_config.ini")
        context.assets.open("tslogsdk_config.ini").use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
        ConvertDB.InitRestoreData(dir.absolutePath, dir.absolutePath)
    }
}
