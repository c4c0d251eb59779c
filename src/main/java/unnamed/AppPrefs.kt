package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import com.google.gson.Gson
import com.dalnonia.transfer.common.model.BackupFile
import com.dalnonia.transfer.ios.model.EteType
import com.dalnonia.transfer.iosandroid.model.RestoreApp
import java.util.UUID

/**
 * Process-wide singleton, reached through getInstance(). Mode 0 equals Context.MODE_PRIVATE. Every
 * write uses apply(), so it goes to disk asynchronously.
 */
class AppPrefs private constructor() {

    fun setPolicyAllowed(context: Context) {
        val sp: SharedPreferences = context.getSharedPreferences("sp_allow_policy", 0)
        val edit: SharedPreferences.Editor = sp.edit()
        edit.putInt("policy", 1)
        edit.apply()
    }

    /**
     * Returns 0 until setPolicyAllowed has stored 1.
     */
    fun getPolicy(context: Context): Int {
        val sp = context.getSharedPreferences("sp_allow_policy", 0)
        return sp.getInt("policy", 0)
    }

    /**
     * Always false when retention is unavailable. If the stored time is before
     * TimeSource.currentTime(), the count restarts at 1 and the result is true. Otherwise each
     * call returns true and adds one until the count reaches 3. Both true branches store the
     * current System time.
     */
    fun shouldRetain(context: Context): Boolean {
        if (RetentionSubscription.getInstance().isRetentionAvailable()) {
            val sp: SharedPreferences = context.getSharedPreferences("sp_settings", 0)
            val start = sp.getLong("retentionTime", 0L)
            val count = sp.getInt("retentionCount", 0)
            val now = TimeSource.currentTime()
            return if (start < now) {
                val edit = sp.edit()
                edit.putInt("retentionCount", 1)
                edit.putLong("retentionTime", System.currentTimeMillis())
                edit.apply()
                true
            } else {
                if (count < 3) {
                    val edit = sp.edit()
                    edit.putInt("retentionCount", count + 1)
                    edit.putLong("retentionTime", System.currentTimeMillis())
                    edit.apply()
                    true
                } else {
                    false
                }
            }
        } else {
            return false
        }
    }

    /**
     * True only on the first call, because that call stores false.
     */
    fun isFirstLaunch(context: Context): Boolean {
        val sp = context.getSharedPreferences("sp_settings", Context.MODE_PRIVATE)
        val isFirst = sp.getBoolean("first", true)
        if (isFirst) {
            val edit = sp.edit()
            edit.putBoolean("first", false)
            edit.apply()
        }
        return isFirst
    }

    /**
     * Shown only while no failure has been recorded and fewer than three successes have.
     */
    fun shouldShowReview(context: Context): Boolean {
        val sp = context.getSharedPreferences("sp_review", 0)
        val failedCount = sp.getInt("fail_review", 0)
        val successCount = sp.getInt("success_review", 0)
        return failedCount == 0 && successCount < 3
    }

    fun incrementFailReview(context: Context) {
        val sp =  context.getSharedPreferences("sp_review", 0)
        val count = sp.getInt("fail_review", 0)
        val edit = sp.edit()
        edit.putInt("fail_review", count + 1)
        edit.apply()
    }

    fun incrementSuccessReview(context: Context) {
        val sp = context.getSharedPreferences("sp_review", 0)
        val count = sp.getInt("success_review", 0)
        val edit = sp.edit()
        edit.putInt("success_review", count + 1)
        edit.apply()
    }

    fun saveInstallTime(context: Context, time: Long) {
        val sp = context.getSharedPreferences("sp_install", 0)
        val edit = sp.edit()
        edit.putLong("install_time", time)
        edit.apply()
    }

    fun getInstallTime(context: Context): Long {
        val sp = context.getSharedPreferences("sp_install", Context.MODE_PRIVATE)
        return sp.getLong("install_time", 0)
    }

    fun saveTransferApp(context: Context, app: MessengerApp) {
        val sp = context.getSharedPreferences("sp_choose_app", 0)
        val edit = sp.edit()
        edit.putString("transfer_app", app.value)
        edit.apply()
    }

    /**
     * With a null context this returns null. With a context and nothing saved it returns the
     * WhatsApp value.
     */
    fun getTransferApp(context: Context?): String? {
        val sp = context?.getSharedPreferences("sp_choose_app", 0)
        return sp?.getString("transfer_app", MessengerApp.WhatsApp.value)
    }

    fun saveMergeApp(context: Context, app: BackupAppType) {
        val sp = context.getSharedPreferences("sp_merge_app", 0)
        val edit = sp.edit()
        edit.putString("merge_app", app.value)
        edit.apply()
    }

    fun getMergeApp(context: Context?): String? {
        val sp = context?.getSharedPreferences("sp_merge_app", 0)
        return sp?.getString("merge_app", BackupAppType.WhatsApp.value)
    }

    fun saveBackupFile(context: Context?, backup: BackupFile?) {
        if (backup != null && context != null) {
            val sp = context.getSharedPreferences("sp_backup_file", 0)
            val edit = sp.edit()
            val gson = Gson()
            edit.putString("backupFile", gson.toJson(backup))
            edit.apply()
        }
    }

    /**
     * Returns null when the context is null, nothing is stored, or the JSON fails to parse. Parse
     * errors are swallowed.
     */
    fun getBackupFile(context: Context?): BackupFile? {
        var backup: BackupFile? = null
        val sp = context?.getSharedPreferences("sp_backup_file", 0)
        val backupJson: String? = sp?.getString("backupFile", "")
        if (!backupJson.isNullOrEmpty()) {
            val gson = Gson()
            try {
                backup = gson.fromJson(backupJson, BackupFile::class.java)
            } catch (e: Exception) {
            }
        }
        return backup
    }

    /**
     * A random UUID is created once and stored. Later calls return the same value, until the
     * preferences are cleared.
     */
    fun getOrCreateUuid(context: Context): String {
        val sp = context.getSharedPreferences("sp_uuid", 0)
        var uuid = sp.getString("uuid", "")
        if (uuid.isNullOrEmpty()) {
            uuid = UUID.randomUUID().toString()
            val edit = sp.edit()
            edit.putString("uuid", uuid)
            edit.apply()
        }
        return uuid
    }

    fun saveSendApp(context: Context, app: MessengerType) {
        val sp = context.getSharedPreferences("sp_send_app", 0)
        val edit = sp.edit()
        edit.putString("send_app", app.value)
        edit.apply()
    }

    fun getSendApp(context: Context?): String? {
        val sp = context?.getSharedPreferences("sp_send_app", 0)
        return sp?.getString("send_app", MessengerType.WhatsApp.value)
    }

    fun saveReceiveApp(context: Context, app: RestoreSource) {
        val sp = context.getSharedPreferences("sp_receive_app", 0)
        val edit = sp.edit()
        edit.putString("receive_app", app.value)
        edit.apply()
    }

    fun getReceiveApp(context: Context?): String? {
        val sp = context?.getSharedPreferences("sp_receive_app", 0)
        return sp?.getString("receive_app", RestoreSource.WhatsApp.value)
    }

    fun saveRestoreApp(context: Context, app: RestoreApp) {
        val sp = context.getSharedPreferences("sp_restore_app", 0)
        val edit = sp.edit()
        edit.putString("restore_app", app.value)
        edit.apply()
    }

    fun getRestoreApp(context: Context?): String? {
        val sp = context?.getSharedPreferences("sp_restore_app", 0)
        return sp?.getString("restore_app", RestoreApp.WhatsApp.value)
    }


    fun saveEteType(context: Context?, type: EteType) {
        val sp = context?.getSharedPreferences("sp_ete_type", 0)
        val edit = sp?.edit()
        edit?.putInt("ete_type", type.value)
        edit?.apply()
    }

    /**
     * Null only when the context is null. Otherwise the default is EteType.Normal.
     */
    fun getEteType(context: Context?): Int? {
        val sp = context?.getSharedPreferences("sp_ete_type", 0)
        return sp?.getInt("ete_type", EteType.Normal.value)
    }



    /**
     * A null context makes this a no-op.
     */
    fun saveBackupPassword(context: Context?, pwd: String) {
        val sp = context?.getSharedPreferences("sp_backup_pwd", 0)
        val edit = sp?.edit()
        edit?.putString("backup_pwd", pwd)
        edit?.apply()
    }

    fun getBackupPassword(context: Context?): String? {
        val sp = context?.getSharedPreferences("sp_backup_pwd", 0)
        return sp?.getString("backup_pwd", "")
    }


    fun saveEncryptKey(context: Context?, key: String) {
        val sp = context?.getSharedPreferences("sp_encrypt_key", 0)
        val edit = sp?.edit()
        edit?.putString("encrypt_key", key)
        edit?.apply()
    }

    /**
     * Never null: returns "" when the context is null or no key is stored.
     */
    fun getEncryptKey(context: Context?): String {
        val sp = context?.getSharedPreferences("sp_encrypt_key", 0)
        return sp?.getString("encrypt_key", "") ?: ""
    }

    /**
     * A null state is stored as WIFI_STATE_ENABLED.
     */
    fun saveWifiState(context: Context, wifiState: Int?) {
        val sp = context.getSharedPreferences("sp_wifi_state", 0)
        val edit = sp.edit()
        edit.putInt("wifi_state", wifiState ?: WifiManager.WIFI_STATE_ENABLED)
        edit.apply()
    }

    fun getWifiState(context: Context?): Int {
        val sp = context?.getSharedPreferences("sp_wifi_state", 0)
        return sp?.getInt("wifi_state", WifiManager.WIFI_STATE_ENABLED) ?: WifiManager.WIFI_STATE_ENABLED
    }

    companion object {
        /**
         * SYNCHRONIZED lazy makes all threads share one instance.
         */
        @get:JvmName("sharedInstance")
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AppPrefs()
        }
        fun getInstance() = instance
        // The other names callers reach the same instance by.
        @get:JvmName("sharedLazyInstance")
        val lazyInstance: AppPrefs get() = instance
        fun lazyInstance() = instance
        fun getLazyInstance() = instance
        fun get() = instance
    }

    /** The messenger the current transfer works on. */
    fun getSelectedApp(context: Context?): String? = getTransferApp(context)

    fun saveDeviceStatus(context: Context, status: Int) {
        context.getSharedPreferences("sp_device_status", 0).edit().putInt("device_status", status).apply()
    }

    /**
     * These flags live only in memory and reset to true when the process restarts.
     */
    var featureFlagA: Boolean = true
    var featureFlagB: Boolean = true
    var featureFlagC: Boolean = true
    var featureFlagD: Boolean = true
    var featureFlagE: Boolean = true
    var featureFlagF: Boolean = true
    var featureFlagG: Boolean = true

    // The data types chosen for a transfer, by the names the screens use; featureFlagA..G hold them.
    var gifSelected by ::featureFlagA
    var audioSelected by ::featureFlagB
    var docSelected by ::featureFlagC
    var picSelected by ::featureFlagD
    var stickerSelected by ::featureFlagE
    var videoSelected by ::featureFlagF
    var noteSelected by ::featureFlagG
    fun isGifSelected() = featureFlagA
    fun isAudioSelected() = featureFlagB
    fun isDocumentSelected() = featureFlagC
    fun isImagesSelected() = featureFlagD
    fun isStickerSelected() = featureFlagE
    fun isVideoSelected() = featureFlagF
    fun isNotesSelected() = featureFlagG
}
