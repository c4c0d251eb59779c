/*
 * Runs the transfer screen for a backup restore, which shows either the progress fragment (index
 * 0) or the failure fragment (index 1). The screen reacts to the result, support, progress and
 * duration values that TransferiOSBackupVM exposes. onCreate must call addFragments before
 * observeViewModel, because the observers and startTransfer cast fragments[0]. The transfer starts
 * once when the view model is fresh, and again from onRetry when the USB connection is up. A USB
 * detach or a failing result code switches to the failure fragment and undoes the keep-screen-on
 * set by startTransfer. Back and exit always go through a confirmation dialog.
 */
package com.dalnonia.transfer.iosandroid.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.widget.BottomVerifyDialog
import com.dalnonia.transfer.ios.connect.BaseConnectActivity
import com.dalnonia.transfer.ios.connect.UsbConnectManager
import com.dalnonia.transfer.iosandroid.fragment.TransferiOSBackupFailedFragment
import com.dalnonia.transfer.iosandroid.fragment.TransferiOSBackupFragment
import com.dalnonia.transfer.iosandroid.model.OnRestoreEventListener
import com.dalnonia.transfer.iosandroid.vm.TransferiOSBackupVM
import com.dalnonia.transfer.main.MainActivity
import unnamed.AppPrefs
import unnamed.DialogHelper
import unnamed.Analytics
import unnamed.LogReporter
import unnamed.PlatformType
import unnamed.ScreenBrightness

class TransferiOSBackupActivity : BaseConnectActivity(), OnRestoreEventListener {
    /**
     * Last value from the duration LiveData, reported as the Transfer_Success event value; while
     * it is still null the success event is not logged.
     */
    private var transferSize: Long? = null
    /**
     * Suppresses repeat generic failure notices for the life of this activity instance; retrying
     * never resets it.
     */
    private var failureShown: Boolean = false

    /**
     * Created on the first supported=true value and then reused, so later emissions show the same
     * dialog instance.
     */
    private var verifyDialog: BottomVerifyDialog? = null

    lateinit var transferVM: TransferiOSBackupVM
    /**
     * On confirm it dismisses, calls launchActivity for MainActivity and logs
     * Transfer_BackDialogue; on cancel it only dismisses.
     */
    private fun showBackDialog() {
        val view = View.inflate(this, R.layout.dialog_transfer_back, null)
        val dialog = BaseDialog.Builder(this)
            .setView(view)
            .build()

        view.findViewById<View>(R.id.btn_transfer_back_no).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btn_transfer_back_ok).setOnClickListener {
            dialog.dismiss()
            launchActivity(MainActivity::class.java)

            Analytics.logFunctionEvent(this, PlatformType.iOSA, "Transfer_BackDialogue", "")
        }
        dialog.showDialog()
    }


    override fun onDeviceReady() {

    }

    override fun onDeviceChanged(uuid1: String, uuid2: String, hasConnected: Boolean) {

    }

    override fun onUsbAttached() {

    }

    /**
     * Shows the failure fragment and resets brightness, which undoes the enableKeepScreenOn call
     * made when the transfer started.
     */
    override fun onUsbDetached(name: String) {
        switchFragment(1)
        ScreenBrightness.resetBrightness(this)
        Analytics.logFunctionEvent(this@TransferiOSBackupActivity, PlatformType.iOSA, "Transfer_NoConnect", "")
    }

    override fun onConnectSuccess(uuid: String, hasAuthorized: Boolean) {

    }

    override fun onConnectFailed(errorCode: Int) {

    }

    override fun onConnectRefused() {

    }

    override fun onConnectRequested() {

    }


    override fun onExit() {
        showBackDialog()
    }

    /**
     * Called from the failure fragment; without a live USB connection it only shows a toast and
     * leaves the failure fragment visible.
     */
    override fun onRetry() {
        if (!UsbConnectManager.instance.isConnected()) {
            showToastResource(R.string.usb_connect_failed)
            return
        }
        startTransfer()
        Analytics.logFunctionEvent(this, PlatformType.iOSA, "Transfer_Retry", "")
    }

    override fun onBackAction() {
        onBackPressed()
    }

    /**
     * The back key never leaves directly; it always asks for confirmation, and onBackAction routes
     * here too.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.transfer_data)
        setLayoutWithTitle(R.layout.act_trasnfer_ios_backup, true, title)
        addFragments()
        observeViewModel()


    }

    /**
     * For example, code -105 shows the nospace text every time. Code 0x40000028 shows the nodata
     * text with the restore app name. Any other code, such as -1, shows the reattach text the
     * first time and is silently ignored afterwards.
     */
    private fun showTransferError(errorCode: Int) {
        var message = getString(R.string.transfer_failed_reattach)
        when (errorCode) {
            -105 -> message = getString(R.string.transfer_failed_nospace)
            0x40000028 -> message = getString(R.string.transfer_failed_nodata, AppPrefs.instance.getRestoreApp(this))
            else -> {
                // the generic failure notice is shown only once
                if (failureShown) {
                    return
                }
                failureShown = true
            }
        }
        DialogHelper.showNoticeDialog(this, message)
    }

    /**
     * With two fragments, position 1 hides index 0 and shows index 1, and any position above 1
     * does nothing. Each fragment gets its own commitAllowingStateLoss, so switching still works
     * after state has been saved.
     */
    private fun switchFragment(position: Int) {
        if (position > fragments.size - 1) {
            return
        }
        for (i in 0 until fragments.size) {
            val transaction = supportFragmentManager.beginTransaction()
            if (i == position) {
                transaction.show(fragments[i])
            } else {
                transaction.hide(fragments[i])
            }
            transaction.commitAllowingStateLoss()
        }
    }

    private val fragments = ArrayList<Fragment>()
    private fun addFragments() {
        // After recreation the fragment manager already holds the tagged fragments, so they are
        // reused rather than added twice.
        fragments.add(supportFragmentManager.findFragmentByTag("transfer_backup") ?: TransferiOSBackupFragment())
        val transferiOSBackupFailedFragment =
            supportFragmentManager.findFragmentByTag("transfer_backup_failed") as? TransferiOSBackupFailedFragment
                ?: TransferiOSBackupFailedFragment()
        // The listener is set again on every creation, because a reused fragment would otherwise
        // still point to the destroyed activity.
        transferiOSBackupFailedFragment.setOnEventListener(this)
        fragments.add(transferiOSBackupFailedFragment)
        val tags = arrayOf("transfer_backup", "transfer_backup_failed")
        for ((i, fragment) in fragments.withIndex()) {
            // Only new fragments are added, with tags matching their index in the tags array.
            if (fragment.isAdded) continue
            supportFragmentManager
                .beginTransaction()
                .add(R.id.transfer_fmt_container, fragment, tags[i])
                .commitAllowingStateLoss()
        }
    }

    private fun observeViewModel() {
        // The provider is scoped to this activity, so the same view model and its LiveData values
        // survive recreation.
        transferVM = ViewModelProvider(this).get(TransferiOSBackupVM::class.java)

        // Result 0 opens the data display screen, -99 shows the storage notice, and every other
        // code goes through showTransferError.
        transferVM.resultCode.observe(this, Observer { result ->
            if (result == null || result != 0) {
                if (result != null && result == -99) {
                    LogReporter.submitIosAndroidLog("space not enough")
                    switchFragment(1)
                    val message = getString(R.string.size_not_enough_title, "")
                    DialogHelper.showNoticeDialog(this, message)
                    ScreenBrightness.resetBrightness(this)
                    Analytics.logFunctionEvent(this, PlatformType.iOSA, "Transfer_NoMemory", "")
                } else {
                    LogReporter.submitIosAndroidLog("transfer fail:" + result + ";")
                    switchFragment(1)
                    showTransferError(result!!)
                    ScreenBrightness.resetBrightness(this)
                    Analytics.logFunctionEvent(this, PlatformType.iOSA, "Transfer_Failure", result.toString())
                }
            } else {
                // This activity is not finished here.
                launchActivity(DataDisplayiOSBackupActivity::class.java)
                LogReporter.submitIosAndroidLog("transfer success,goto data display;")
                Analytics.logFunctionEvent(this, PlatformType.iOSA, "Media_View", "")
                if (transferSize != null) {
                    Analytics.logFunctionEvent(this, PlatformType.iOSA, "Transfer_Success", transferSize.toString())
                }
            }
        })

        // True shows the bottom verify dialog under a fixed tag; false dismisses it if one exists.
        transferVM.supported.observe(this, Observer { result ->
            if (result!!) {
                if (verifyDialog == null) {
                    verifyDialog = BottomVerifyDialog()
                }
                verifyDialog?.show(supportFragmentManager, "BottomVerifyDialog")
            } else {
                verifyDialog?.dismiss()
            }
        })

        // Progress values are forwarded to the progress fragment, which addFragments placed at
        // index 0.
        transferVM.progress.observe(this, Observer {
            val transferFragment = fragments[0] as TransferiOSBackupFragment
            transferFragment.setProgress(it!!)
        })

        transferVM.duration.observe(this, Observer {
            transferSize = it
        })

        // A recreated activity keeps its view model: the transfer starts only if that has not run,
        // and a running one keeps the screen on again.
        if (transferVM.progress.value == null && transferVM.resultCode.value == null) {
            startTransfer()
        } else if (transferVM.resultCode.value == null) {
            ScreenBrightness.enableKeepScreenOn(this)
        }
    }

    /**
     * Shows the progress fragment, asks the view model to start, resets the shown progress to 0,
     * and keeps the screen on until a failure or detach resets brightness.
     */
    private fun startTransfer() {
        switchFragment(0)
        transferVM.startTransfer(this)
        val transferFragment = fragments[0] as TransferiOSBackupFragment
        transferFragment.setProgress(0)
        ScreenBrightness.enableKeepScreenOn(this)
        LogReporter.submitIosAndroidLog("start transfer: ")
    }
}
