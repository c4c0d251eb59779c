/*
 * The screen shown once an iOS device is connected over USB. Its copy button asks the native
 * BackupHandle whether a backup password must be dealt with, then routes to the matching screen.
 * Each user step is logged through Analytics under an OTG6 event name. Of the BaseConnectActivity
 * callbacks, only onUsbAttached acts, dismissing the password dialog if one exists; the rest are
 * empty.
 */
package com.dalnonia.transfer.iosandroid.ui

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

class ConnectSuccessiOSActivity : BaseConnectActivity(), View.OnClickListener {


    override fun onUsbAttached() {
        dialog3?.dismiss()
    }

    override fun onUsbDetached(name: String) {

    }

    override fun onDeviceChanged(uuid1: String, uuid2: String, bRegCard: Boolean) {

    }

    override fun onConnectRequested() {
    }

    override fun onConnectSuccess(uuid: String, modeFlag: Boolean) {

    }

    override fun onConnectFailed(errid: Int) {

    }

    override fun onConnectRefused() {

    }

    override fun onDeviceReady() {
    }

    /**
     * Holds the most recent password dialog so that onUsbAttached and the dialog's own buttons can
     * dismiss it. It is replaced on every showBackupPwdDialog call.
     */
    private var dialog3: BaseDialog? = null

    override fun onBackAction() {
        onBackPressed()
        Analytics.logFunctionEvent(this, Platform.iOSA, "OTG6_Back", "")
    }

    fun showBackupPwdDialog() {
        val dialogView = View.inflate(this, R.layout.dialog_select_backpass, null)
        dialog3 = BaseDialog.Builder(this)
            .setView(dialogView)
            .build()

        // Each choice closes the dialog before starting the next screen: No goes straight to the
        // transfer screen, and Yes goes to password removal.
        dialogView.findViewById<TextView>(R.id.btn_select_back_pass_no)
            .setOnClickListener {
                dialog3?.dismiss()
                launchActivity(TransferiOSBackupActivity::class.java)
            }

        dialogView.findViewById<TextView>(R.id.btn_select_back_pass_yes)
            .setOnClickListener {
                dialog3?.dismiss()
                launchActivity(RemovePwdActivity::class.java)
            }

        dialog3?.showDialog()
    }

    /**
     * The native result is logged first, then routed. A result of 1 opens RemovePwdActivity, 0
     * opens TransferiOSBackupActivity and logs Transfer_View, and any other value leaves the
     * choice to the user through showBackupPwdDialog.
     */
    fun checkBackupPwd() {
        val ipc = BackupHandle.IsNeedBackupPwd()
        LogReporter.instance.submitIosAndroidLog("has backup pwd:$ipc")
        when (ipc) {
            1 -> {
                launchActivity(RemovePwdActivity::class.java)
            }
            0 -> {
                launchActivity(TransferiOSBackupActivity::class.java)
                Analytics.logFunctionEvent(this, Platform.iOSA, "Transfer_View", "")
            }
            else -> {
                showBackupPwdDialog()
            }
        }

    }

    /**
     * OTG6_Click is logged after checkBackupPwd has already launched the next screen or dialog.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.connect_usb_copy_btn -> {
                checkBackupPwd()
                Analytics.logFunctionEvent(this, Platform.iOSA, "OTG6_Click", "")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titleString = getString(R.string.usb_connect_title)
        setLayoutWithTitle(R.layout.act_connect_success, true, titleString)

        findViewById<TextView>(R.id.connect_usb_copy_btn).setOnClickListener(this)
        Analytics.logFunctionEvent(this, Platform.iOSA, "OTG6_View", "")
    }
}
