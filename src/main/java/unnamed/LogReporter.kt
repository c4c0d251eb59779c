/*
 * Appends timestamped, tagged lines to log.txt in the app's log directory, and merges several log
 * files into one file for upload. The submit methods drop empty messages and queue the rest on one
 * single-thread executor, so the writes they queue run one after another in submission order. Each
 * log method reads the messenger app chosen in AppPrefs to pick a tag, then calls appendLog.
 * collectLogFiles rebuilds up.txt from log.txt, crash.txt, AppConfig.logFile and
 * RestoreAppData.log, in that order.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.dalnonia.transfer.ICareFoneApp
import com.dalnonia.transfer.iosandroid.model.RestoreApp
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object LogReporter {
    // The names callers reach this logger by.
    @get:JvmName("self")
    val instance: LogReporter get() = this
    fun getInstance() = this

    /**
     * A single worker thread keeps queued log writes in submission order and off the caller's
     * thread.
     */
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun logIosTransfer(msg: String) {
        // The !! throws a NullPointerException if the app instance or its context is null.
        val app = AppPrefs.instance.getTransferApp(ICareFoneApp.getInstance()?.applicationContext!!)
        val logType = when (app) {
            MessengerApp.WhatsApp.value -> "ios-WA"
            MessengerApp.WABusiness.value -> "ios-WAB"
            MessengerApp.GBWhatsApp.value -> "ios-GB"
            else -> "ios-WA"
        }
        appendLog(logType, msg)
    }

    fun logMergeTransfer(msg: String) {
        val app = AppPrefs.instance.getMergeApp(ICareFoneApp.getInstance()?.applicationContext!!)
        val logType = when (app) {
            BackupAppType.WhatsApp.value -> "merge-WA"
            BackupAppType.WABusiness.value -> "merge-WAB"
            BackupAppType.GBWhatsApp.value -> "merge-GB"
            else -> "merge-WA"
        }
        appendLog(logType, msg)
    }

    fun logIosAndroidTransfer(msg: String) {
        val app = AppPrefs.instance.getRestoreApp(ICareFoneApp.getInstance()?.applicationContext!!)
        val logType = when (app) {
            RestoreApp.WhatsApp.value -> "ios-android-WA"
            RestoreApp.WABusiness.value -> "ios-android-WAB"
            else -> "ios-android-WA"
        }
        appendLog(logType, msg)
    }

    fun submitIosLog(msg: String) {
        // An empty message returns here, so nothing is queued and no blank entry is written.
        if (TextUtils.isEmpty(msg)) {
            return
        }
        executor.submit {
            logIosTransfer(msg)
        }
    }

    fun submitMergeLog(msg: String) {
        if (TextUtils.isEmpty(msg)) {
            return
        }
        executor.submit {
            logMergeTransfer(msg)
        }
    }

    fun submitIosAndroidLog(msg: String) {
        if (TextUtils.isEmpty(msg)) {
            return
        }
        executor.submit {
            logIosAndroidTransfer(msg)
        }
    }

    fun collectLogFiles(): String? {
        val root = File(AppConfig.logDir)
        if (!root.exists()) {
            root.mkdirs()
        }
        // Deleting the old up.txt first stops content from an earlier call from being appended a
        // second time.
        val targetFile = File(root, "up.txt")
        if (targetFile.exists()) {
            targetFile.delete()
        }
        // log file
        val log1 = File(root, "log.txt")
        if (log1.exists()) {
            FileUtils.appendText(FileUtils.readText(log1), targetFile)
        }
        // crash file
        val log2 = File(root, "crash.txt")
        if (log2.exists()) {
            // The blank-line prefix separates the sections. If log.txt was absent, up.txt starts
            // with these blank lines.
            FileUtils.appendText("\n\n" + FileUtils.readText(log2), targetFile)
        }

        val log3 = File(AppConfig.logFile)
        if (log3.exists()) {
            FileUtils.appendText("\n\n" + FileUtils.readText(log3), targetFile)
        }

        // RestoreAppData.log
        val log4 = File(root, "RestoreAppData.log")
        if (log4.exists()) {
            FileUtils.appendText("\n\n" + FileUtils.readText(log4), targetFile)
        }

        // Returns null when none of the appends above left an up.txt behind.
        if (targetFile.exists()) {
            return targetFile.absolutePath
        }
        return null
    }

    @SuppressLint("QueryPermissionsNeeded")
    fun logAppVersions(context: Context) {
        val pkgs = context.packageManager.getInstalledPackages(0)
        var wa = ""
        var wabuss = ""
        var gbwa = ""
        // A package that is not installed leaves its version empty, e.g. "--wab:--gb:" at the end
        // of the message.
        pkgs.forEach {
            if (it.packageName.equals("com.whatsapp")) {
                wa = it.versionName
            } else if (it.packageName.equals("com.whatsapp.w4b")) {
                wabuss = it.versionName
            } else if (it.packageName.equals("com.gbwhatsapp")) {
                gbwa = it.versionName
            }
        }
        val msg = "start--" + Build.BRAND + "--" + Build.MODEL + "--sdk:" + Build.VERSION.SDK_INT + "--wa:" + wa + "--wab:" + wabuss + "--gb:" + gbwa
        // This startup line is always written under the iOS transfer tag.
        submitIosLog(msg)
    }

    fun appendLog(logType: String, msg: String) {
        val appendText = StringBuffer().apply {
            // Each line has the form "<formatted time>=<tag>=<msg>", ending in a newline.
            append(FormatUtils2.formatDateTime(System.currentTimeMillis()) + "=" + logType + "=")
            append(msg).append("\n")
        }
        val root = File(AppConfig.logDir)
        if (!root.exists()) {
            root.mkdirs()
        }
        val targetFile = File(root, "log.txt")
        FileUtils.appendText(appendText.toString(), targetFile)
    }
}
