/*
 * Runs the screen for a USB transfer to an iOS device. One container switches between progress,
 * success and failed fragments, driven by LiveData from TransferIosVM and by connection callbacks
 * from UsbConnectReceiver. onCreate shows the progress fragment, binds the observers and calls
 * startTransfer. startTransfer resets progress, then waits for step 1 from CryptManager and
 * starts, retries or resumes the transfer based on the last observed transferState. Shared flags
 * (usbDetached, reattachShowing) and the kept dialog references coordinate the callbacks. Every
 * exit path goes through exitToMain, which broadcasts the stop action before opening MainActivity.
 */
package com.dalnonia.transfer.ios.ui

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.MainActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.connect.UsbConnectReceiver
import com.dalnonia.transfer.ios.fragment.trans.TransferFailedFragment
import com.dalnonia.transfer.ios.fragment.trans.TransferProgressFragment
import com.dalnonia.transfer.ios.fragment.trans.TransferSuccessFragment
import com.dalnonia.transfer.ios.vm.TransferIosVM
import unnamed.Analytics
import unnamed.AppSelectionManager
import unnamed.CryptManager
import unnamed.KeepScreenOnManager
import unnamed.Logger
import unnamed.SubscribeStepListener
import unnamed.TransferEventListener
import unnamed.TransferState
import unnamed.UsbConnectListener

class TransferIosActivity : BaseActivity(), View.OnClickListener {

    /**
     * Each fragment is created once, when first needed, and then reused, so its event listener is
     * attached only once.
     */
    private var progressFragment: TransferProgressFragment? = null
    private var successFragment: TransferSuccessFragment? = null
    private var failedFragment: TransferFailedFragment? = null

    private var viewModel: TransferIosVM? = null

    /**
     * Holds the last value emitted by getTransferState and stays null until the first emission;
     * startTransfer reads it to choose between start, retry and resume.
     */
    private var transferState: Int? = null

    private var reattachDialog: BaseDialog? = null
    /**
     * Stops showReattachDialog from stacking dialogs; it is cleared by the dialog's button or by
     * onDetached.
     */
    private var reattachShowing = false

    /**
     * Set in onResume from the USB device list, set true by onDetached, and set false by onSuccess
     * and onDeviceChange; onReady reads it to decide whether to restart.
     */
    private var usbDetached = false
    private var detachDialog: BaseDialog? = null

    /**
     * Callbacks from the success and failed fragments, which receive this object through
     * setOnEventListener.
     */
    private val transferEventListener = object : TransferEventListener {
        override fun onExit() {
            showExitDialog()
        }

        // While the cable is unplugged (usbDetached true), this shows a failure message instead of
        // starting a transfer that cannot connect.
        override fun onReady() {
            if (usbDetached) {
                showMessage(R.string.usb_connect_failed)
            } else {
                startTransfer()
            }
        }

        override fun onReconnect() {
            startTransfer()
        }
    }

    /**
     * Registered with UsbConnectReceiver in onResume.
     */
    private val usbConnectListener = object : UsbConnectListener {
        override fun onFailed() {
            showMessage(R.string.usb_connect_failed)
            Logger.getInstance().log("onFailed: TransferIosActivity")
        }

        // Differs from onSuccess by passing true, so closing the install dialog then offers the
        // device-change dialog, whose OK restarts the transfer.
        override fun onDeviceChange(oldDeviceUUID: String, uuid: String, hasAppLoader: Boolean) {
            usbDetached = false
            showMessageText(getString(R.string.usb_connect_success))
            Logger.getInstance().log("onDeviceChange: TransferIosActivity:uuid:$uuid==$hasAppLoader")
            if (!hasAppLoader) {
                showInstallEmptyDialog(true)
            }
        }

        override fun onSuccess(uuid: String, hasAppLoader: Boolean) {
            usbDetached = false
            showMessageText(getString(R.string.usb_connect_success))
            if (!hasAppLoader) {
                showInstallEmptyDialog(false)
            }
            Logger.getInstance().log("onSuccess: TransferIosActivity:uuid:$uuid==$hasAppLoader")
        }

        override fun onRequest() {
            Logger.getInstance().log("onRequest: TransferIosActivity")
        }

        // Closes the detach dialog only when it is currently added, so a reattach without an
        // earlier detach dialog does nothing here.
        override fun onAttached() {
            if (detachDialog?.isAdded == true) {
                detachDialog?.dismiss()
            }
            Logger.getInstance().log("onAttached: TransferIosActivity")
        }

        override fun onRefuse() {
            showMessage(R.string.usb_connect_failed)
            Logger.getInstance().log("onRefuse: TransferIosActivity")
        }

        // Clears the reattach flag along with the dialog, so a later reattach request can show a
        // fresh dialog. It then switches to the failed screen and explains which device was
        // removed.
        override fun onDetached(name: String) {
            usbDetached = true
            if (reattachDialog?.isAdded == true) {
                reattachDialog?.dismiss()
            }
            reattachShowing = false

            if (failedFragment == null) {
                failedFragment = TransferFailedFragment()
                failedFragment?.setOnEventListener(transferEventListener)
            }
            // Not null here, because the block above creates it when missing.
            showFragment(failedFragment!!)

            showUsbDetachedDialog(name)
            Logger.getInstance().log("onDetached: TransferIosActivity")
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_transfer_ios)

        initViews()
        bindViewModel()
        Analytics.getInstance().logEvent(this, "Transfer_to_IOS", "Transfer_Page_Home", "")
    }

    /**
     * Re-entering the activity restarts the flow; the action chosen still depends on the last
     * transferState.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        startTransfer()
    }

    override fun onResume() {
        super.onResume()

        val usbManager: UsbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        // A null or empty device list counts as detached, so onReady will refuse to start until a
        // connection callback clears the flag.
        usbDetached = usbManager.deviceList == null || usbManager.deviceList.isEmpty()

        UsbConnectReceiver.getInstance().registerOnConnectStateChangeListener(usbConnectListener)
    }

    /**
     * The back key is consumed and shows a confirmation dialog instead of finishing the activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBackDialog()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun initViews() {
        findViewById<ImageButton>(R.id.transfer_ios_back).setOnClickListener(this)

        progressFragment = TransferProgressFragment()
        showFragment(progressFragment!!)
    }

    /**
     * Observed states: 0 shows success, 1 to 4 show failure, and 4 also asks the user to close the
     * phone-finding feature. Any other value is only stored in transferState.
     */
    private fun bindViewModel() {
        viewModel = ViewModelProvider(this).get(TransferIosVM::class.java)
        viewModel?.getTransferState()?.observe(this, Observer {
            // Stored before the branch, so a later startTransfer sees the outcome that was just
            // shown.
            transferState = it
            when (it) {
                0 -> {
                    if (successFragment == null) {
                        successFragment = TransferSuccessFragment()
                        successFragment?.setOnEventListener(transferEventListener)
                    }
                    showFragment(successFragment!!)
                    // On success the USB receiver is released and the same stop broadcast as
                    // exitToMain is sent.
                    UsbConnectReceiver.getInstance().release()
                    sendBroadcast(Intent("com.tenor.share.stop.usb.service"))

                    Analytics.getInstance().logEvent(
                        this@TransferIosActivity,
                        "Transfer_to_IOS",
                        "Transfer_success",
                        ""
                    )
                }
                1, 2, 3, 4 -> {
                    if (failedFragment == null) {
                        failedFragment = TransferFailedFragment()
                        failedFragment?.setOnEventListener(transferEventListener)
                    }
                    showFragment(failedFragment!!)

                    // Equal to it here, since the assignment above runs first.
                    if (transferState == 4) {
                        showCloseFindDialog()
                    }
                }
            }
        })
        viewModel?.getProgress()?.observe(this, Observer {
            // Progress updates arriving while the progress fragment is not attached are dropped.
            if (progressFragment?.isAdded == true) {
                progressFragment?.updateProgress(it)
            }
        })
        viewModel?.getInstallState()?.observe(this, Observer {
            if (it == 1) {
                showInstallEmptyDialog(false)
            }
        })
        viewModel?.getReattachState()?.observe(this, Observer {
            if (it == 1) {
                showReattachDialog()
            }
        })
        // Runs after all observers are attached, so the first state emission from this run reaches
        // the when-branch.
        startTransfer()
    }

    /**
     * Before the swap, the progress fragment keeps the screen on and records START. The failed and
     * success fragments release the screen lock and record FAIL or FINISH respectively.
     */
    private fun showFragment(fragment: Fragment) {
        if (fragment is TransferProgressFragment) {
            KeepScreenOnManager.acquire(this)
            AppSelectionManager.getInstance()
                .updateTransferStatus(this, TransferState.START.ordinal, 1, 0L)
        } else if (fragment is TransferFailedFragment) {
            KeepScreenOnManager.release(this)
            AppSelectionManager.getInstance()
                .updateTransferStatus(this, TransferState.FAIL.ordinal, 1, 0L)
        } else if (fragment is TransferSuccessFragment) {
            KeepScreenOnManager.release(this)
            AppSelectionManager.getInstance()
                .updateTransferStatus(this, TransferState.FINISH.ordinal, 1, 0L)
        }

        // commitAllowingStateLoss lets the swap go through even when a USB or LiveData callback
        // arrives after the state has been saved; the change may be lost if the activity is
        // recreated.
        supportFragmentManager.beginTransaction()
            .replace(R.id.transfer_contain_fl, fragment)
            .commitAllowingStateLoss()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.transfer_ios_back -> showBackDialog()
        }
    }

    private fun showBackDialog() {
        val view = View.inflate(this, R.layout.dialog_transfer_ios_back, null)
        val dialog = BaseDialog.Builder(this)
        dialog.setView(view)
        val baseDialog = dialog.create()
        view.findViewById<View>(R.id.btn_tansfer_ios_back_no).setOnClickListener {
            baseDialog.dismiss()
        }
        view.findViewById<View>(R.id.btn_tansfer_ios_back_ok).setOnClickListener {
            baseDialog.dismiss()
            exitToMain()
        }
        baseDialog.show()
    }

    private fun showUsbDetachedDialog(deviceName: String) {
        val view = View.inflate(this, R.layout.dialog_usb_detached, null)
        val dialog = BaseDialog.Builder(this)
        dialog.setView(view)
        detachDialog = dialog.create()
        val content: TextView? = view.findViewById(R.id.tv_detach_content)
        // The name is wrapped in typographic quotes, and indexOf finds that quoted text in the
        // formatted string, so only it is colored. For example, "iPhone" becomes an 8-character
        // highlight starting at its position in str.
        val hl = "“$deviceName”"
        val str = getString(R.string.usb_dialog_detach_content, hl)
        val start = str.indexOf(hl)
        val sp = SpannableStringBuilder()
        sp.append(str)
        sp.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            start,
            start + hl.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        content?.text = sp
        view.findViewById<TextView>(R.id.btn_detach_out).setOnClickListener {
            detachDialog?.dismiss()
            exitToMain()
        }
        detachDialog?.show()
    }

    /**
     * Reached only from the install-empty dialog when showDeviceChange is true; OK restarts the
     * transfer.
     */
    private fun showDeviceChangeDialog() {
        val view = View.inflate(this, R.layout.dialog_device_change, null)
        val dialog = BaseDialog.Builder(this)
        dialog.setView(view)
        val deviceChangeDialog = dialog.create()

        view.findViewById<TextView>(R.id.btn_device_change_no).setOnClickListener {
            deviceChangeDialog.dismiss()
        }
        view.findViewById<TextView>(R.id.btn_device_change_ok).setOnClickListener {
            deviceChangeDialog.dismiss()
            startTransfer()
        }
        deviceChangeDialog.show()
    }

    private fun showExitDialog() {
        val view = View.inflate(this, R.layout.dialog_success_exit, null)
        val dialog = BaseDialog.Builder(this)
        dialog.setView(view)
        val baseDialog = dialog.create()
        view.findViewById<TextView>(R.id.btn_exit_main_no).setOnClickListener {
            baseDialog.dismiss()
        }
        view.findViewById<TextView>(R.id.btn_exit_main_ok).setOnClickListener {
            baseDialog.dismiss()
            exitToMain()
        }

        baseDialog.show()
    }

    /**
     * The back confirmation, the detach dialog and the exit dialog all end here, so every exit
     * stops the USB service first.
     */
    private fun exitToMain() {
        sendBroadcast(Intent("com.tenor.share.stop.usb.service"))
        openActivity(MainActivity::class.java)
    }

    private fun showCloseFindDialog() {
        val view = View.inflate(this, R.layout.dialog_find_iphone_error, null)
        val dialog = BaseDialog.Builder(this)
        dialog.setView(view)
        val appDialog = dialog.create()

        view.findViewById<TextView>(R.id.transfer_ios_close_find_btn).setOnClickListener {
            appDialog.dismiss()
            showMessage(R.string.please_close_find)
            startActivity(Intent(this, CloseFindIPhoneActivity::class.java))
        }

        appDialog.show()
    }

    private fun showInstallEmptyDialog(showDeviceChange: Boolean) {
        // The app name is highlighted by the same indexOf-and-span technique used in the detach
        // dialog.
        val appName = AppSelectionManager.getInstance().getAppName(this)!!
        val view = View.inflate(this, R.layout.dialog_install_empty, null)
        val dialog = BaseDialog.Builder(this)
        dialog.setView(view)
        val appDialog = dialog.create()

        val content: TextView? = view.findViewById(R.id.tv_install_empty_content)
        val str = getString(R.string.usb_dialog_install_empty_content, appName)
        val start = str.indexOf(appName)
        val sp = SpannableStringBuilder()
        sp.append(str)
        sp.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            start,
            start + appName.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        content?.text = sp

        view.findViewById<TextView>(R.id.btn_install_empty).setOnClickListener {
            appDialog.dismiss()
            // True only when the dialog was opened from onDeviceChange.
            if (showDeviceChange) {
                showDeviceChangeDialog()
            }
        }
        appDialog.show()
    }

    private fun showReattachDialog() {
        // A request that arrives while a reattach dialog is open is ignored instead of stacking a
        // second one.
        if (reattachShowing) {
            return
        }
        // The flag is cleared when the reattach dialog is closed, so at most one reattach dialog
        // is shown at a time.
        reattachShowing = true
        val view = View.inflate(this, R.layout.dialog_reattach, null)
        val dialog = BaseDialog.Builder(this)
        dialog.setView(view)
        reattachDialog = dialog.create()

        view.findViewById<TextView>(R.id.btn_reattach).setOnClickListener {
            reattachDialog?.dismiss()
            reattachShowing = false
        }
        reattachDialog?.show()
    }

    /**
     * Each call resets the progress display to 0 and shows the progress fragment before
     * subscribing. The actual transfer call waits for the step callback.
     */
    private fun startTransfer() {
        if (progressFragment == null) {
            progressFragment = TransferProgressFragment()
        }
        progressFragment?.updateProgress(0)
        showFragment(progressFragment!!)

        CryptManager.getInstance().subscribeStep(this, object : SubscribeStepListener {
            override fun onStep(step: Int) {
                // Only step 1 acts. Null or 1 starts, 2 retries, 3 or 4 resumes, and 0 or any
                // other value starts again. For example, after state 2 was observed, a reconnect
                // calls retryTransfer.
                if (step == 1) {
                    when (transferState) {
                        null, 1 -> viewModel?.startTransfer(this@TransferIosActivity)
                        2 -> viewModel?.retryTransfer(this@TransferIosActivity)
                        3, 4 -> viewModel?.resumeTransfer(this@TransferIosActivity)
                        else -> viewModel?.startTransfer(this@TransferIosActivity)
                    }
                }
            }
        })
    }
}
