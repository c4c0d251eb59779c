package com.dalnonia.transfer.merge.ui.fetch

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.icarefone.common.jni.BackupHandle
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.connect.BaseConnectActivity
import unnamed.Analytics
import unnamed.LogReporter
import unnamed.Platform

/**
 * The iPhone is connected. Copy checks whether its backups are password protected: 1 goes to
 * MergeRemovePwdActivity, 0 to MergeFetchiOSActivity, and any other answer lets the user say.
 */
class MergeCopyActivity : BaseConnectActivity(), View.OnClickListener {

    private var pwdDialog: BaseDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutWithTitle(R.layout.act_merge_copy, true, getString(R.string.usb_connect_title))
        findViewById<TextView>(R.id.merge_copy_btn).setOnClickListener(this)
        Analytics.logFunctionEvent(this, Platform.Merge, "Copy_View", "")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.merge_copy_btn -> {
                checkBackupPwd()
                Analytics.logFunctionEvent(this, Platform.Merge, "Copy_Click", "")
            }
        }
    }

    private fun checkBackupPwd() {
        val needPwd = BackupHandle.IsNeedBackupPwd()
        LogReporter.submitMergeLog("has backup pwd:$needPwd")
        when (needPwd) {
            1 -> launchActivity(MergeRemovePwdActivity::class.java)
            0 -> launchActivity(MergeFetchiOSActivity::class.java)
            else -> showBackupPwdDialog()
        }
    }

    /**
     * "No" goes on to the fetch, "yes" to removing the password.
     */
    private fun showBackupPwdDialog() {
        val dialogView = View.inflate(this, R.layout.dialog_merge_backup_pwd, null)
        pwdDialog = BaseDialog.Builder(this).setView(dialogView).build()
        dialogView.findViewById<TextView>(R.id.merge_backup_pwd_no).setOnClickListener {
            pwdDialog?.dismiss()
            launchActivity(MergeFetchiOSActivity::class.java)
        }
        dialogView.findViewById<TextView>(R.id.merge_backup_pwd_yes).setOnClickListener {
            pwdDialog?.dismiss()
            launchActivity(MergeRemovePwdActivity::class.java)
        }
        pwdDialog?.show()
    }

    override fun onBackAction() {
        onBackPressed()
        Analytics.logFunctionEvent(this, Platform.Merge, "Copy_Back", "")
    }

    override fun onUsbAttached() {
        pwdDialog?.dismiss()
    }

    override fun onUsbDetached(name: String) {}

    override fun onDeviceChanged(uuid1: String, uuid2: String, connected: Boolean) {}

    override fun onConnectRequested() {}

    override fun onConnectSuccess(uuid: String, isCharging: Boolean) {}

    override fun onConnectFailed(errorCode: Int) {}

    override fun onConnectRefused() {}

    override fun onDeviceReady() {}
}
