/*
 * Runs a merge transfer on a background coroutine in two stages and reports the outcome through
 * two LiveData values: `status` holds an integer result code and `progress` holds a percentage.
 * startTransfer looks up the cache directory for the chosen merge app and checks the app on the
 * device through ConnectLoader. If the manifest is incomplete, it also restores app data. It then
 * posts status 8 and hands over to restoreBackup. restoreBackup polls native progress every 500 ms
 * while the blocking USB restore runs, then maps the native result to a status code. Every failure
 * path sends the raw native code to Analytics.
 */
package com.dalnonia.transfer.merge.vm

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
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.Analytics
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.BackupAppType
import unnamed.CacheCleaner
import unnamed.LogReporter
import unnamed.Platform

class MergeTransferIosVM(application: Application) : AndroidViewModel(application) {
  val status = MutableLiveData<Int>()
  val progress = MutableLiveData<Int>()
  /**
   * Each failure path posts a negative status, logs and returns early, so restoreBackup is reached
   * only after the device check and any app-data restore succeed.
   */
  fun startTransfer(context: Context) {
    CoroutineScope(Dispatchers.Default).launch {
      progress.postValue(0)
      LogReporter.instance.submitMergeLog("transfer start")
      // A null merge app is passed to getDirFor as an empty string.
      val uuidDir =  CacheCleaner.instance.getDirFor(AppPrefs.getInstance().getMergeApp(context) ?: "")
      if (uuidDir.isNullOrEmpty()) {
        status.postValue(-5)
        LogReporter.instance.submitMergeLog("transfer uuid dir empty")
        return@launch
      }
      val uuid = UUID.randomUUID().toString()
      // isBusiness stays false for any merge app other than WABusiness, so the native calls get
      // flag 0 in that case and flag 1 only for WABusiness.
      var isBusiness = false
      val mergeApp = AppPrefs.getInstance().getMergeApp(context)
      if (mergeApp == BackupAppType.WhatsApp.value) {
        isBusiness = false
      } else if (mergeApp == BackupAppType.WABusiness.value) {
        isBusiness = true
      }
      val pathFile = File(uuidDir, "80")
      if (!pathFile.exists()) {
        pathFile.mkdirs()
      }
      LogReporter.instance.submitMergeLog("start restore data")
      // Only the result 1 lets the transfer continue. The listed codes map to status -1 or -2, and
      // any other value maps to -2.
      val backupInstall = ConnectLoader.TsDeviceAppExist(if (isBusiness) 1 else 0)
      when (backupInstall) {
        0, 268435492 -> {
          status.postValue(-1)
          LogReporter.instance.submitMergeLog("restore data : install empty")
          Analytics.logFunctionEvent(
            context,
            Platform.Merge,
            "Transfer_Failure",
            backupInstall.toString()
          )
          return@launch
        }

        268435457,
        268435473,
        268435505 -> {
          status.postValue(-2)
          LogReporter.instance.submitMergeLog("restore data : exist connect error$backupInstall")
          Analytics.logFunctionEvent(
            context,
            Platform.Merge,
            "Transfer_Failure",
            backupInstall.toString()
          )
          return@launch
        }
        1->{
          // App data only has to be restored when the backup manifest is not complete yet
          if(!isManifestValid(uuidDir)){
            // The transfer-wide uuid is reused here, while fileID is a new random value for this
            // call.
            val fileID =UUID.randomUUID().toString()
            val appInstall = ConnectLoader.TsDeviceRestoreAppdata(uuidDir,uuid,fileID,if (isBusiness) 1 else 0)
            LogReporter.instance.submitMergeLog("restore appdata call :$appInstall")
            appInstall.let {
              if(it!=0){
                // Branch order matters because the exact codes checked first also fall inside the
                // range branch. For example, 536870928 maps to -1, 536870929 maps to -7, and
                // 603979777 maps to -6; the last lies outside the range anyway, since `until`
                // excludes 603979776.
                when(it){
                  603979776,603979777,603979778,603979779 ->{
                    status.postValue(-6)
                  }
                  536870928,536870944 ->{
                    status.postValue(-1)

                  }
                  in 536870912 until 603979776 -> {
                    status.postValue(-7)
                  }
                  else -> {
                    status.postValue(-2)
                  }
                }
                Analytics.logFunctionEvent(context, Platform.Merge, "Transfer_Failure", it.toString())
                return@launch
              }
            }
          }
        }
        else -> {
          status.postValue(-2)
          LogReporter.instance.submitMergeLog("restore data : exist failed error$backupInstall")
          Analytics.logFunctionEvent(
            context,
            Platform.Merge,
            "Transfer_Failure",
            backupInstall.toString()
          )
          return@launch
        }
      }
      // Status 8 means the app-data stage is finished, or was skipped because the manifest was
      // already complete.
      status.postValue(8)
      restoreBackup(context)
    }
  }

  // A complete manifest lists exactly four HomeDomain entries
  private fun isManifestValid(backpath: String): Boolean {
    var database: SQLiteDatabase? = null
    var cursor: Cursor? = null
    try {
      database = SQLiteDatabase.openOrCreateDatabase(backpath+"/Manifest.db",null)
      cursor = database.rawQuery("select * from Files",null)
      var conCutDomainNumber = 0
      while (cursor.moveToNext()){
        val domain = cursor.getString(cursor.getColumnIndex("domain"))
        if(domain == "HomeDomain"){
          conCutDomainNumber++
        }
      }
      return conCutDomainNumber==4
    }catch (e: Exception){
      e.printStackTrace()
    } finally {
      cursor?.close()
      database?.close()
    }
    return false

  }
  /**
   * WABusiness selects its own iOS USB directory. Any other merge app, including null, falls back
   * to the WhatsApp directory.
   */
  fun restoreBackup(context: Context) {
    CoroutineScope(Dispatchers.Default).launch {
      LogReporter.instance.submitMergeLog("start restore backup")
      val mergeApp = AppPrefs.getInstance().getMergeApp(context)
      val backupPath = if (mergeApp == BackupAppType.WhatsApp.value) {
        AppConfig.waIosUsbDir
      } else if (mergeApp == BackupAppType.WABusiness.value) {
        AppConfig.waBusinessIosUsbDir
      } else {
        AppConfig.waIosUsbDir
      }
      val scheduleExecutor = Executors.newSingleThreadScheduledExecutor()

      // Progress is capped at 98 while the restore call is still running
      scheduleExecutor.scheduleAtFixedRate({
        val res = ConnectLoader.GetProgress().toInt()
        if (res >= 98) {
          progress.postValue(98)
        } else {
          progress.postValue(res)
        }
        // The poller stops itself once native progress reaches 100; otherwise it runs until the
        // restore call returns.
        if (res == 100) {
          scheduleExecutor.shutdownNow()
        }
      }, 0, 500, TimeUnit.MILLISECONDS)
      // This call blocks the coroutine thread while the scheduled poller posts progress from its
      // own thread.
      val restoreResult = ConnectLoader.TsUsbRestore(backupPath)
      // Polling stops as soon as the restore returns, before the final progress and status are
      // posted.
      scheduleExecutor.shutdownNow()
      LogReporter.instance.submitMergeLog("restore finish call :$restoreResult")
      // Only 0 counts as success. A result of 100 maps to failure status -11, even though a
      // progress value of 100 is what ends polling.
      when (restoreResult) {
        0 -> {
          progress.postValue(100)
          status.postValue(0)
          LogReporter.instance.submitMergeLog("restore success ------------------------------------------")
          ConnectLoader.And2IosLogDiposer()
        }
        -211 -> {
          status.postValue(-4)
        }
        -106 -> {
          status.postValue(-9)
        }
        -25 -> {
          status.postValue(-10)
        }
        100 ->{
          status.postValue(-11)
        }
        else -> {
          status.postValue(-3)
        }
      }
      if(restoreResult!=0){
        Analytics.logFunctionEvent(context, Platform.Merge,   "Transfer_Failure",restoreResult.toString())

      }
    }.start()
  }
}
