/*
 * Drives a restore to an iOS device through the native ConnectLoader calls and reports the outcome
 * through two LiveData fields. startTransfer runs on a background coroutine and resolves the
 * stored transfer app's uuid directory. It then checks that the app is present on the device,
 * restores app data when the Manifest.db check fails, and hands off to restoreBackup.
 * restoreBackup runs the blocking USB restore while a scheduled executor polls native progress
 * every 500 ms into progress, then maps the final native status into result. Both fields are
 * written only with postValue, so observers receive the values on the main thread.
 */
package com.dalnonia.transfer.ios.vm

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dalnonia.icarefone.common.jni.ConnectLoader
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.CacheCleaner
import unnamed.LogReporter
import unnamed.MessengerApp
import unnamed.Platform

class TransferIosVM(application: Application) : AndroidViewModel(application) {

    /**
     * Percent value: polling caps it at 98, and only a successful restore posts 100.
     */
    val progress = MutableLiveData<Int>()

    /**
     * Outcome code for the UI: 8 means the app-data step passed and the backup restore started, 0
     * means success, and negatives mark the failing stage (-5 no uuid dir, -1/-2 device app check,
     * -6/-7/-1/-2 app-data restore, -3/-4/-9/-10/-11 backup restore).
     */
    val result = MutableLiveData<Int>()

    /**
     * Returns true only when exactly four rows of the Files table in dir/Manifest.db have domain
     * "HomeDomain", so three or five such rows give false. Any exception, for example a missing
     * Files table, is printed and yields false, and cursor and database are closed in finally
     * either way.
     */
    fun checkManifest(dir: String): Boolean {
        var hasDomain = false
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null

        try {
            // 打开或创建数据库
            db = SQLiteDatabase.openOrCreateDatabase("$dir/Manifest.db", null)

            cursor = db.rawQuery("select * from Files", null)
            var i = 0
            while (cursor.moveToNext()) {
                val domain = cursor.getString(cursor.getColumnIndex("domain"))
                if (domain == "HomeDomain") {
                    i++
                }
            }

            hasDomain = i == 4
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // 关闭数据库
            cursor?.close()
            db?.close()
        }
        return hasDomain
    }

    /**
     * Launches on Dispatchers.Default in its own CoroutineScope rather than one tied to the
     * ViewModel. Each early exit posts a negative result, and device-check failures also log a
     * Transfer_Failure event carrying the raw native code.
     */
    fun startTransfer(context: Context) {
        CoroutineScope(Dispatchers.Default).launch {
            progress.postValue(0)

            LogReporter.instance.submitIosLog("transfer start")

            //获取uuid目录
            val uuid = CacheCleaner.instance.getUuidDir(AppPrefs.lazyInstance.getTransferApp(context) ?: "")

            // A null or empty directory stops the flow before any native call.
            if (uuid.isNullOrEmpty()) {
                result.postValue(-5)
                LogReporter.instance.submitIosLog("transfer uuid dir empty")
                return@launch
            }

            //生成uuid
            val newUuid = UUID.randomUUID().toString()

            // Native bundle index: only the business app key maps to 1, and every other key,
            // including an unknown or null one, maps to 0.
            val bundleId = when (AppPrefs.lazyInstance.getTransferApp(context)) {
                MessengerApp.WhatsApp.appKey -> 0
                MessengerApp.WABusiness.appKey -> 1
                MessengerApp.GBWhatsApp.appKey -> 0
                else -> 0
            }

            //创建存档目录
            val fileDir = File(uuid, "80")
            if (!fileDir.exists()) {
                fileDir.mkdirs()
            }

            //检测手机里装好whatsapp，获取连接状态
            LogReporter.instance.submitIosLog("start restore data")
            // Native check of the app on the device; the returned code selects the branch below.
            val exist = ConnectLoader.TsDeviceAppExist(bundleId)

            when (exist) {
                // These two codes post -1, the next three post -2, code 1 continues, and any other
                // code also posts -2.
                0, 268435492 -> {
                    result.postValue(-1)
                    LogReporter.instance.submitIosLog("restore data : install empty")
                    Analytics.logFunctionEvent(
                        context,
                        Platform.iOS,
                        "Transfer_Failure",
                        "$exist"
                    )
                    return@launch
                }
                268435457, 268435473, 268435505 -> {
                    result.postValue(-2)
                    LogReporter.instance.submitIosLog("restore data : exist connect error$exist")
                    Analytics.logFunctionEvent(
                        context,
                        Platform.iOS,
                        "Transfer_Failure",
                        "$exist"
                    )
                    return@launch
                }
                // App data is restored only when checkManifest(uuid) returns false. When the
                // manifest has exactly four HomeDomain rows, this step is skipped and the flow
                // goes straight to result 8 and restoreBackup.
                1 -> {
                    //检测Manifest.db
                    if (!checkManifest(uuid)) {
                        //restore appdata
                        val taskUuid = UUID.randomUUID().toString()
                        // Receives the random newUuid plus a fresh taskUuid on every call; any
                        // nonzero return is treated as failure.
                        val appdata = ConnectLoader.TsDeviceRestoreAppdata(
                            uuid,
                            newUuid,
                            taskUuid,
                            bundleId
                        )
                        LogReporter.instance.submitIosLog("restore appdata call :$appdata")

                        if (appdata != 0) {
                            // The four listed codes and the two exact codes are matched before the
                            // range check, so 536870928 gives -1 rather than -7. Other codes
                            // inside 536870912..603979775 give -7, and codes outside it give -2.
                            when (appdata) {
                                603979776,
                                603979777,
                                603979778,
                                603979779
                                -> {
                                    result.postValue(-6)
                                }
                                536870928 -> {
                                    result.postValue(-1)
                                }
                                536870944 -> {
                                    result.postValue(-1)
                                }
                                in 536870912..603979775 -> {
                                    result.postValue(-7)
                                }
                                else -> {
                                    result.postValue(-2)
                                }
                            }
                            Analytics.logFunctionEvent(
                                context,
                                Platform.iOS,
                                "Transfer_Failure",
                                "$appdata"
                            )
                            return@launch
                        }
                    }
                    // Posted before restoreBackup starts; restoreBackup launches its own
                    // coroutine, so this launch ends right after the call.
                    result.postValue(8)

                    //restore backup
                    restoreBackup(context)

                    return@launch
                }
                else -> {
                    result.postValue(-2)
                    LogReporter.instance.submitIosLog("restore data : exist failed error$exist")
                    Analytics.logFunctionEvent(
                        context,
                        Platform.iOS,
                        "Transfer_Failure",
                        "$exist"
                    )
                    return@launch
                }
            }
        }
    }

    /**
     * Runs on Dispatchers.IO and picks the USB backup directory from the stored app key,
     * defaulting to waIosUsbDir for unknown keys. The key is read through getApplication, and the
     * context parameter is used only for the analytics event.
     */
    fun restoreBackup(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            LogReporter.instance.submitIosLog("start restore backup")
            val backUpDir = when (AppPrefs.lazyInstance.getTransferApp(getApplication<Application>())) {
                MessengerApp.WhatsApp.appKey -> AppConfig.waIosUsbDir
                MessengerApp.WABusiness.appKey -> AppConfig.waBusinessIosUsbDir
                MessengerApp.GBWhatsApp.appKey -> AppConfig.gbIosUsbDir
                else -> AppConfig.waIosUsbDir
            }

            //每500毫秒获取一次进度
            val scheduledExecutor = Executors.newSingleThreadScheduledExecutor()
            // Polling starts with zero delay and repeats every 500 ms on its own thread. It stops
            // at shutdownNow after TsUsbRestore returns, or when reportProgress sees 100.
            scheduledExecutor.scheduleAtFixedRate({
                reportProgress(this@TransferIosVM, scheduledExecutor)
            }, 0, 500, TimeUnit.MILLISECONDS)

            val status: Int = ConnectLoader.TsUsbRestore(backUpDir)
            // Stopped as soon as the blocking restore returns, whatever the status.
            scheduledExecutor.shutdownNow()
            LogReporter.instance.submitIosLog("restore finish call :$status")
            // Status mapping: 0 posts progress 100 and result 0, -211 gives -4, -106 gives -9, -25
            // gives -10, 100 gives -11, and anything else gives -3.
            when (status) {
                0 -> {
                    progress.postValue(100)
                    result.postValue(0)
                    LogReporter.instance.submitIosLog("restore success ------------------------------------------")
                    // Called only after a successful restore.
                    ConnectLoader.And2IosLogDiposer()
                }
                -211 -> {
                    result.postValue(-4)
                }
                -106-> {
                    result.postValue(-9)
                }
                -25 -> {
                    result.postValue(-10)
                }
                100 -> {
                    result.postValue(-11)
                }
                else -> {
                    result.postValue(-3)
                }
            }

            //restore finish
            if (status != 0) {
                Analytics.logFunctionEvent(context, Platform.iOS, "Transfer_Failure", "$status")
            }
        }
    }

    companion object {

        /**
         * Runs on the executor thread. Native values of 98 and above are posted as 98, so 99 is
         * shown as 98, while 42 is shown as 42.
         */
        private fun reportProgress(
            vm: TransferIosVM, executorService: ScheduledExecutorService
        ) {
            val progress = ConnectLoader.GetProgress().toInt()
            if (progress >= 98) {
                // Capped at 98; 100 is posted once the restore call succeeds
                vm.progress.postValue(98)
            } else {
                vm.progress.postValue(progress)
            }

            // The executor also stops itself when the native value is exactly 100.
            if (progress == 100) {
                executorService.shutdownNow()
            }
        }
    }
}
