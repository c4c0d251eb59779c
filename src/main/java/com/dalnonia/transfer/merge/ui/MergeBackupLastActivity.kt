/*
 * This screen waits for storage permission, then asks BackUpFileVM for the latest backup of the
 * app name stored by AppPrefs.getMergeApp, and switches between a details panel and an empty
 * panel. On API R and above, permission goes through AuthPermissionActivity via resultLauncher.
 * Below R it goes through PermissionChecker.requestPermission, whose answer arrives in
 * onRequestPermissionsResult. Each granted path, and onResume, calls fetchFile, and the
 * fileLiveData observer is the only place backupFile is set. Click handlers read backupFile to
 * open a dialog that either launches the messaging app or moves on to UsbConnectMergeActivity, and
 * analytics events record each outcome.
 */
package com.dalnonia.transfer.merge.ui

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
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.model.BackupFile
import com.dalnonia.transfer.common.permission.AuthPermissionActivity
import com.dalnonia.transfer.ios.ui.BackupGuideActivity
import com.dalnonia.transfer.ios.vm.BackUpFileVM
import com.dalnonia.transfer.merge.ui.fetch.UsbConnectMergeActivity
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.BackupAppType
import unnamed.DialogHelper
import unnamed.FormatUtils2
import unnamed.LogReporter
import unnamed.PermissionChecker
import unnamed.PlatformType

/**
 * The activity is the shared click listener for the back button, the goto button, the file row and
 * the empty-state link, all registered in initViews.
 */
class MergeBackupLastActivity : BaseActivity(), View.OnClickListener {
    /**
     * Stays null until the observer gets a non-null file, and the file-row click is ignored while
     * it is null.
     */
    private var backupFile: BackupFile? = null
    private var viewModel: BackUpFileVM? = null
    private var contentLayout: LinearLayout? = null
    private var emptyLayout: LinearLayout? = null

    /**
     * initViews runs before the permission check, so viewModel exists by the time any permission
     * path calls fetchFile.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_merge_backup_last)
        initViews()
        // When permission is already granted nothing is fetched here, because onResume runs right
        // after onCreate and does the fetch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!PermissionChecker.hasPermission(this)) {
                val intent = Intent(this, AuthPermissionActivity::class.java)
                resultLauncher.launch(intent)
            }
        } else PermissionChecker.requestPermission(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for request code 565 are handled; other codes fall through with no change
        // to the screen.
        if (requestCode == 565) {
            // An empty grantResults array, as from an interrupted request, leaves both panels as
            // they are.
            if (grantResults.isNotEmpty()) {
                val undeniedPermissions = mutableListOf<String>()
                // This gathers every permission whose result is not GRANTED; results [GRANTED,
                // DENIED] give a list of one, so the refusal branch runs.
                for (i in grantResults.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        undeniedPermissions.add(permissions[i])
                    }
                }
                if (undeniedPermissions.isEmpty()) {
                    viewModel?.fetchFile(AppPrefs.getLazyInstance().getMergeApp(this))
                } else {
                    // On refusal the empty panel is shown and a dialog points the user to the
                    // system settings.
                    contentLayout?.setVisibility(View.GONE)
                    emptyLayout?.setVisibility(View.VISIBLE)
                    DialogHelper.showPermissionSettingDialog(this)
                    Analytics.logFunctionEvent(
                        this,
                        PlatformType.Merge,
                        "Backup_View",
                        "Refuse"
                    )
                    Analytics.logFunctionEvent(this, PlatformType.Merge, "Backup_Read", "")
                }
            }
        }
    }

    /**
     * The fetch repeats every time the screen comes to the foreground, so returning from settings
     * or the messaging app reloads the latest file. Below R the check uses hasLegacyPermission
     * rather than hasPermission.
     */
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (PermissionChecker.hasPermission(this)) {
                viewModel?.fetchFile(AppPrefs.getLazyInstance().getMergeApp(this))
            }
        } else if (PermissionChecker.hasLegacyPermission(this)) {
            viewModel?.fetchFile(AppPrefs.getLazyInstance().getMergeApp(this))
        }
    }

    /**
     * This is registered as a property initializer, because the Activity Result API requires
     * registration before the activity reaches STARTED.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    )
    { result ->
        if (result.resultCode == RESULT_OK) {
            // RESULT_OK alone is not trusted; permission is checked again before fetching.
            if (PermissionChecker.hasPermission(this)) {
                viewModel?.fetchFile(AppPrefs.getLazyInstance().getMergeApp(this))
            } else {
                contentLayout?.setVisibility(View.GONE)
                emptyLayout?.setVisibility(View.VISIBLE)
                Analytics.logFunctionEvent(this, PlatformType.Merge, "Backup_View", "Refuse")
            }
        } else {
            // A cancel or any other non-OK result is treated the same as a refusal.
            contentLayout?.setVisibility(View.GONE)
            emptyLayout?.setVisibility(View.VISIBLE)
            Analytics.logFunctionEvent(this, PlatformType.Merge, "Backup_View", "Refuse")
        }
    }

    private fun initViews() {
        findViewById<ImageButton>(R.id.merge_backup_list_back).setOnClickListener(this)
        findViewById<TextView>(R.id.merge_backup_list_title).setText(
            getString(
                R.string.title_backup_list,
                AppPrefs.getLazyInstance().getMergeApp(this)
            )
        )
        findViewById<Button>(R.id.merge_backup_last_goto_btn).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.merge_backup_file_ll).setOnClickListener(this)
        findViewById<TextView>(R.id.merge_backup_file_empty_btn).apply {
            setOnClickListener(this@MergeBackupLastActivity)
            // The underline flag is ORed into the existing paint flags, so the flags already set
            // stay in place.
            paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
        }
        findViewById<TextView>(R.id.merge_tv_empty_backup_tips).setText(
            getString(
                R.string.empty_backup_text,
                AppPrefs.getLazyInstance().getMergeApp(this)
            )
        )
        contentLayout = findViewById(R.id.merge_backup_file_content_ll)
        emptyLayout = findViewById(R.id.merge_backup_file_empty_ll)
        //whatsapp msg
        val sizeView = findViewById<TextView>(R.id.merge_whatsapp_msg_info_size)
        val dataView = findViewById<TextView>(R.id.merge_msg_file_data_tv)

        // ViewModelProvider scopes the view model to this activity, and observe(this) ties the
        // observer to the activity lifecycle.
        viewModel = ViewModelProvider(this)[BackUpFileVM::class.java]
        viewModel?.fileLiveData?.observe(this)

        { file ->
            if (file != null) {
                contentLayout?.setVisibility(View.VISIBLE)
                emptyLayout?.setVisibility(View.GONE)
                // The file is kept for the click handlers and also saved through AppPrefs for use
                // outside this screen.
                backupFile = file
                AppPrefs.getLazyInstance().saveBackupFile(this, file)
                // A missing size or update time falls back to 0L before formatting.
                val size = FormatUtils2.formatSizeBinary(file.size ?: 0L)
                sizeView.text = size
                val date = FormatUtils2.formatDate(file?.update ?: 0L)
                dataView.text = date
                Analytics.logFunctionEvent(this, PlatformType.Merge, "Backup_View", "Data")
                // The formatted size string itself is sent as the event value.
                Analytics.logFunctionEvent(this, PlatformType.Merge, "Backup_Size", size)
            } else {
                // A null value means no backup was found, so the empty panel is shown.
                contentLayout?.setVisibility(View.GONE)
                emptyLayout?.setVisibility(View.VISIBLE)
                Analytics.logFunctionEvent(this, PlatformType.Merge, "Backup_View", "None")
            }
        }
    }

    /**
     * The dialog shows the backup date, then offers three actions: open the messaging app to make
     * a new backup, read the guide, or use the current backup.
     */
    private fun showCreateBackupDialog() {
        val view = View.inflate(this, R.layout.dialog_create_backup, null)
        val dialog = BaseDialog.Builder(supportFragmentManager).setView(view).build()
        val textView = view.findViewById<TextView>(R.id.tv_create_backup_content)
        val time = FormatUtils2.formatDate(backupFile?.update ?: 0L)
        val content = getString(R.string.dialog_create_backup_content, time)
        // The formatted date is found inside the localized sentence so the color span covers only
        // the date; a 10-character date at index 12 gives a span from 12 to 22.
        val index = content.indexOf(time!!)
        val spanContent = SpannableStringBuilder()
        spanContent.append(content)
        spanContent.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            index, time.length + index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView.setText(spanContent)
        val createBackupTv = view.findViewById<TextView>(R.id.tv_create_backup)
        createBackupTv.setOnClickListener { v: View? ->
            dialog.dismiss()
            // The stored app name maps to a package, and a name matching none of the three types
            // keeps the default com.whatsapp.
            var packageName = "com.whatsapp"
            val app = AppPrefs.getLazyInstance().getMergeApp(this);
            if (app == BackupAppType.WhatsApp.appName) {
                packageName = "com.whatsapp"
            } else if (app == BackupAppType.WABusiness.appName) {
                packageName = "com.whatsapp.w4b"
            } else if (app == BackupAppType.GBWhatsApp.appName) {
                packageName = "com.gbwhatsapp"
            }
            AppLauncher.launchApp(this, packageName)
        }
        // The guide activity receives the stored app name under the "app" extra.
        view.findViewById<TextView>(R.id.backup_tips_how).setOnClickListener {
            dialog.dismiss()
            val intent = Intent(this, BackupGuideActivity::class.java)
            intent.putExtra("app", AppPrefs.getLazyInstance().getMergeApp(this))
            startActivity(intent)
        }
        // After starting the USB step, the size, date and path of the current backupFile are
        // reported; a null backupFile is reported as 0 size, date 0 and path null.
        view.findViewById<TextView>(R.id.tv_use_backup).setOnClickListener { v: View? ->
            dialog.dismiss()
            launchActivity(UsbConnectMergeActivity::class.java)
            val size = backupFile?.size ?: 0L
            val time = backupFile?.update ?: 0L
            var path = backupFile?.path

            val log =
                "merge backup ios : size: ${FormatUtils2.formatSizeBinary(size)}==time: ${
                    FormatUtils2.formatDate(
                        time
                    )
                }==path: $path"
            LogReporter.submitIosLog(log)
        }
        dialog.show()
    }

    override fun onClick(v: View?) {
        // The safe call on v means a null view matches no branch and the click does nothing.
        when (v?.id) {
            R.id.merge_backup_list_back -> {
                onBackPressed()
                Analytics.logFunctionEvent(this, PlatformType.Merge, "Backup_Back", "")
            }

            // Both ids share one branch and are then split by id. The goto button uses the same
            // app-name-to-package mapping as the dialog, and the empty-state link opens the guide.
            R.id.merge_backup_last_goto_btn, R.id.merge_backup_file_empty_btn -> {
                if (v?.id == R.id.merge_backup_last_goto_btn) {
                    var packageName = "com.whatsapp"
                    val app = AppPrefs.getLazyInstance().getMergeApp(this);
                    if (app == BackupAppType.WhatsApp.appName) {
                        packageName = "com.whatsapp"
                    } else if (app == BackupAppType.WABusiness.appName) {
                        packageName = "com.whatsapp.w4b"
                    } else if (app == BackupAppType.GBWhatsApp.appName) {
                        packageName = "com.gbwhatsapp"
                    }
                    AppLauncher.launchApp(this, packageName)
                } else {
                    val intent = Intent(this, BackupGuideActivity::class.java)
                    intent.putExtra("app", AppPrefs.getLazyInstance().getMergeApp(this))
                    startActivity(intent)
                }
            }

            R.id.merge_backup_file_ll -> {
                // The elvis return runs only when backupFile is null, so the dialog and its
                // analytics event need a file the observer has already loaded.
                backupFile?.let {
                    showCreateBackupDialog()
                    Analytics.logFunctionEvent(this, PlatformType.Merge, "Backup_Click", "")
                } ?: return
            }
        }
    }


}
