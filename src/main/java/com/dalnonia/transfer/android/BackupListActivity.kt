/*
 * Shows the single backup file that BackUpFileVM reports for the sender app stored in AppPrefs, or
 * an empty layout when there is none. onCreate wires the clicks, subscribes to fileLiveData and
 * then checks storage access. On Android R and newer, missing access opens AuthPermissionActivity,
 * and the result comes back to onActivityResult. Older versions go through
 * checkOrRequestStoragePermission. fetchFile runs from onResume whenever access is present, and
 * again after a grant, while a denial switches to the empty layout. Each non-null emission updates
 * mBackupFile, which controls whether the file row can be tapped and supplies the date shown in
 * the create-backup dialog.
 */
package com.dalnonia.transfer.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.model.BackupFile
import com.dalnonia.transfer.common.permission.AuthPermissionActivity
import com.dalnonia.transfer.ios.ui.BackupGuideActivity
import com.dalnonia.transfer.ios.vm.BackUpFileVM
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.DialogHelper
import unnamed.FormatUtils2
import unnamed.MessengerType
import unnamed.PermissionChecker
import unnamed.Platform

class BackupListActivity : BaseActivity(), View.OnClickListener {

    /**
     * Passed to startActivityForResult for AuthPermissionActivity and matched in onActivityResult;
     * it is separate from the 565 code that onRequestPermissionsResult checks.
     */
    private val requestCode = 296
    private var mBackupFileVM: BackUpFileVM? = null
    /**
     * Holds the last non-null file from the observer and is never reset when a later emission is
     * null. Until the first file arrives, taps on the file row are ignored.
     */
    private var mBackupFile: BackupFile? = null
    private lateinit var contentLl: LinearLayout
    private lateinit var emptyLl: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_list)

        findViewById<ImageButton>(R.id.android_backup_back).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.android_backup_file_ll).setOnClickListener(this)
        findViewById<Button>(R.id.backup_android_last_goto_btn).setOnClickListener(this)

        // 使下划线
        findViewById<TextView>(R.id.btn_android_empty).let {
            it.setOnClickListener(this)
            // ORs the underline bit into the existing paint flags, so flags that are already set
            // stay set.
            it.paint.flags = it.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        }

        findViewById<TextView>(R.id.android_backup_title).text =
            getString(R.string.title_backup_list, AppPrefs.lazyInstance.getSendApp(this))

        // android 空视图提示文案
        findViewById<TextView>(R.id.tv_android_empty_tips).text =
            getString(R.string.empty_backup_text, AppPrefs.lazyInstance.getSendApp(this))

        contentLl = findViewById(R.id.ll_android_backup_content)
        emptyLl = findViewById(R.id.ll_android_backup_empty)
        val tvSize = findViewById<TextView>(R.id.tv_android_msg_info_size)
        val tvDate = findViewById<TextView>(R.id.tv_android_backup_time)

        // ViewModelProvider scoped to this activity returns the same view model across
        // configuration changes, so the LiveData and any fetched value survive a rotation.
        mBackupFileVM = ViewModelProvider(this).get(BackUpFileVM::class.java)
        val fileLiveData = mBackupFileVM?.fileLiveData
        // The observer is bound to this activity's lifecycle, and each emission flips between the
        // content and empty layouts.
        fileLiveData?.observe(this) { file: BackupFile? ->
            if (file != null) {
                contentLl.visibility = View.VISIBLE
                emptyLl.visibility = View.GONE
                mBackupFile = file
                // 保存备份文件
                AppPrefs.lazyInstance.saveBackupFile(this@BackupListActivity, file)
                // 刷新大小
                tvSize.text = FormatUtils2.formatSizeBinary(
                    file.size ?: 0L
                )
                // 刷新日期
                tvDate.text = FormatUtils2.formatDate(
                    file.update ?: 0L
                )

                // android 备份存在, 数据显示
                Analytics.logFunctionEvent(this@BackupListActivity,
                    Platform.Android,
                    "Backup_View",
                    "Data")

                // 备份大小
                Analytics.logFunctionEvent(this@BackupListActivity,
                    Platform.Android,
                    "Backup_Size",
                    tvSize.text.toString())

            } else {
                // 显示无数据布局
                showEmptyView()

                Analytics.logFunctionEvent(this@BackupListActivity,
                    Platform.Android,
                    "Backup_View",
                    "None")
            }
        }

        // No fetch happens here. onResume runs right after onCreate and performs the first fetch
        // when access is already present, so this block only deals with missing access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val status: Boolean = PermissionChecker.isStorageAuthorized(this)
            if (!status) {
                // 请求权限
                val authIntent = Intent(this, AuthPermissionActivity::class.java)
                startActivityForResult(authIntent, requestCode)

                // android whatsapp权限查看
                Analytics.logFunctionEvent(this,
                    Platform.Android,
                    "Backup_Read",
                    "")

            }
        } else {
            // 检查权限
            val status: Boolean = PermissionChecker.checkOrRequestStoragePermission(this)
            // On older versions a false result is only logged, and the layouts keep whatever the
            // observer last set.
            if (!status) {
                // android whatsapp权限查看
                Analytics.logFunctionEvent(this,
                    Platform.Android,
                    "Backup_Read",
                    "")
            }
        }
    }

    /**
     * Tapping a backup for MessengerType.GBWhatsApp skips the dialog and goes straight to
     * DataDisplayActivity. Every other sender gets a choice between making a new backup, reading
     * the guide and using the current one.
     */
    private fun showCreateBackupDialog() {
        // 判断选择的 App, GBWhatsApp 直接进入数据页
        if (AppPrefs.lazyInstance.getSendApp(this) == MessengerType.GBWhatsApp.appName) {
            launchActivity(DataDisplayActivity::class.java)
            return
        }
        val view = View.inflate(this,
            R.layout.dialog_create_backup,
            null)
        val dialog = BaseDialog.Builder(this)
            .setView(view)
            .build()
        // 创建备份提示文案
        val tv = view.findViewById<TextView>(R.id.tv_create_backup_content)
        // With no file or no update time this formats 0L, so the dialog still shows a date string.
        val update = mBackupFile?.update ?: 0L
        val replaceString = FormatUtils2.formatDate(update)
        val content = getString(R.string.dialog_create_backup_content, replaceString)
        // Finds where the formatted date sits inside the localized sentence so that only the date
        // gets coloured.
        val start = content.indexOf(replaceString!!)
        val ssb = SpannableStringBuilder()
        ssb.append(content)
        // The span covers [start, start + length) with an exclusive end. For example, a
        // 10-character date found at index 20 colours characters 20 to 29.
        ssb.setSpan(ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            start,
            start + replaceString.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = ssb
        // 创建备份
        view.findViewById<TextView>(R.id.tv_create_backup).setOnClickListener {
            // The dialog is dismissed before the external app or the next activity is launched, so
            // it is not left open behind it.
            dialog.dismiss()
            val appName: String
            // Maps the selected sender to a package name for AppLauncher. Any unmatched value,
            // null included, falls back to the same string as the first branch.
            when (AppPrefs.lazyInstance.getSendApp(this)) {
                MessengerType.WhatsApp.appName -> {
                    appName = "com.whatsapp"
                }
                MessengerType.WABusiness.appName -> {
                    appName = "com.whatsapp.w4b"
                }
                MessengerType.GBWhatsApp.appName -> {
                    appName = "com.gbwhatsapp"
                }
                else -> {
                    appName = "com.whatsapp"
                }
            }
            AppLauncher.launchApp(this@BackupListActivity, appName)

            // android 创建备份
            Analytics.logFunctionEvent(this,
                Platform.Android,
                "Backup_Creat",
                "")
        }
        // The guide learns which sender app to describe through the "app" extra.
        view.findViewById<TextView>(R.id.backup_tips_how).setOnClickListener {
            dialog.dismiss()
            val intent = Intent(this,
                BackupGuideActivity::class.java)
            intent.putExtra(
                "app",
                AppPrefs.lazyInstance.getSendApp(this)
            )
            this.startActivity(intent)

            //  android 使用引导
            Analytics.logFunctionEvent(this,
                Platform.Android,
                "Backup_Tutorials",
                "")
        }
        // 使用备份
        view.findViewById<TextView>(R.id.tv_use_backup).setOnClickListener {
            dialog.dismiss()
            launchActivity(DataDisplayActivity::class.java)
        }
        dialog.showDialog()
    }

    private fun showEmptyView() {
        contentLl.visibility = View.GONE
        emptyLl.visibility = View.VISIBLE
    }

    /**
     * Only a matching request code with RESULT_OK and confirmed storage access triggers a fetch.
     * Every other result, including one for a different request code, shows the empty layout.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            if (PermissionChecker.isStorageAuthorized(this)) {
                // 请求数据
                mBackupFileVM?.fetchFile(AppPrefs.lazyInstance.getSendApp(this))
            } else {
                // 显示空
                showEmptyView()
            }
        } else {
            // 显示空
            showEmptyView()
        }
    }

    /**
     * A null view yields a null id, which matches no branch.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.android_backup_back -> {
                onBackPressed()

                // 返回按钮
                Analytics.logFunctionEvent(this,
                    Platform.Android,
                    "Backup_Back",
                    "")
            }
            R.id.android_backup_file_ll -> {
                // 文件点击
                if (mBackupFile == null) {
                    // Returning here also skips the click analytics event, so only taps on a
                    // loaded file are counted.
                    return
                }
                showCreateBackupDialog()

                // 备份文件点击
                Analytics.logFunctionEvent(this,
                    Platform.Android,
                    "Backup_Click",
                    "")
            }
            R.id.btn_android_empty -> {
                // 备份使用引导
                val intent = Intent(this,
                    BackupGuideActivity::class.java)
                intent.putExtra(
                    "app",
                    AppPrefs.lazyInstance.getSendApp(this)
                )
                startActivity(intent)
                // android 使用引导
                Analytics.logFunctionEvent(this,
                    Platform.Android,
                    "Backup_Tutorials",
                    "")
            }

            // Uses the same sender-to-package mapping as the dialog, but logs the event before
            // launching rather than after.
            R.id.backup_android_last_goto_btn -> {
                // 前往WhatsApp备份
                val appPackageName = when (AppPrefs.lazyInstance.getSendApp(this)) {
                    MessengerType.WhatsApp.appName -> {
                        "com.whatsapp"
                    }
                    MessengerType.WABusiness.appName -> {
                        "com.whatsapp.w4b"
                    }
                    MessengerType.GBWhatsApp.appName -> {
                        "com.gbwhatsapp"
                    }
                    else -> "com.whatsapp"
                }

                Analytics.logFunctionEvent(this,
                    Platform.Android,
                    "Backup_Creat",
                    "")

                // 前往备份
                AppLauncher.launchApp(this,
                    appPackageName)
            }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode,
            permissions,
            grantResults)
        // Only results for request code 565 are handled. An empty grantResults array, as in an
        // interrupted request, returns without touching the layout.
        if (requestCode == 565) {
            val length = grantResults.size
            if (length == 0) {
                return
            }
            val deniedPermissions = ArrayList<String>()
            // Collects each permission whose result is not granted. For example, results [GRANTED,
            // DENIED] add permissions[1], so the list is non-empty and the empty view plus the
            // settings dialog appear.
            for (i in 0 until length) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i])
                }
            }
            val status = deniedPermissions.isEmpty()
            if (status) {
                mBackupFileVM?.fetchFile(AppPrefs.lazyInstance.getSendApp(this))
            } else {
                showEmptyView()
                DialogHelper.showPermissionSettingDialog(this)
            }
        }
    }

    /**
     * Runs on every return to the foreground, such as coming back from the launched messenger or
     * from settings, so a newly created backup is picked up without a restart.
     */
    override fun onResume() {
        super.onResume()
        // Mirrors the version split in onCreate, but only checks and never requests. Without
        // access nothing is fetched and the current layout stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (PermissionChecker.isStorageAuthorized(
                    this)) {
                mBackupFileVM?.fetchFile(AppPrefs.lazyInstance.getSendApp(this))
            }
        } else {
            // 检查权限
            val status: Boolean = PermissionChecker.hasStoragePermission(this)
            if (status) {
                mBackupFileVM?.fetchFile(AppPrefs.lazyInstance.getSendApp(this))
            }
        }
    }
}
