/*
 * Runs the last step of moving data from an iPhone over USB: it starts a run through
 * MergeTransferIosVM, shows live progress, then swaps to a success or failure view as the view
 * model's status codes arrive. onCreate builds the views first, then observeViewModel binds the
 * status and progress observers and starts the first run, so vm exists before any later
 * startTransfer call from retry or onNewIntent. Each failure code picks a dialog and sets mode,
 * which decides whether the next run calls startTransfer or restoreBackup. trackedDone is set on
 * success and cleared on every start, and it decides what back and USB detach do.
 */
package com.dalnonia.transfer.merge.ui.transfer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.widget.ReviewDialog
import com.dalnonia.transfer.ios.connect.BaseConnectActivity
import com.dalnonia.transfer.ios.connect.UsbConnectManager
import com.dalnonia.transfer.ios.fragment.trans.TransferFailedView
import com.dalnonia.transfer.ios.fragment.trans.TransferProgressView
import com.dalnonia.transfer.ios.fragment.trans.TransferSuccessView
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.merge.vm.MergeTransferIosVM
import com.dalnonia.transfer.mine.FeedbackActivity
import unnamed.Analytics
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.CacheCleaner
import unnamed.DialogHelper
import unnamed.Platform
import unnamed.ReviewHelper
import unnamed.ScreenBrightness

class MergeTransferIosActivity : BaseConnectActivity() {

    /**
     * Read by startTransfer: 0 calls vm.startTransfer, 1 calls vm.restoreBackup, and any other
     * value starts nothing. Failure codes -3, -4, -9, -10 and -11 set it to 1; -1, -2, -5, -6 and
     * -7 set it back to 0.
     */
    private var mode = 0
    /**
     * Start time in milliseconds of the latest run, used to log the success duration in whole
     * seconds.
     */
    private var started = 0L
    /**
     * Limits the delayed review dialog to one posting per activity instance.
     */
    private var markedViewed = false
    /**
     * True only after status 0 and until the next startTransfer.
     */
    private var trackedDone = false

    private var wrap: TransferProgressView? = null
    private var winGroup: TransferSuccessView? = null
    private var loseGroup: TransferFailedView? = null

    /**
     * Assigned in observeViewModel, so reading it before onCreate has run throws.
     */
    private lateinit var vm: MergeTransferIosVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutWithTitle(
            R.layout.act_merge_transfer_ios,
            true,
            getString(R.string.step_transfer_text)
        )
        initViews()
        observeViewModel()
        Analytics.logFunctionEvent(this, Platform.Merge, "Transfer_View", "")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        startTransfer()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consuming the back key here sends it to onBackAction instead of the default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackAction()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Analytics.logFunctionEvent(this, Platform.Merge, "Transfer_BackDialogue", "")
    }

    override fun onBackAction() {
        // After a success, back offers the exit dialog; during a run or after a failure it shows
        // the back-step dialog.
        if (trackedDone) {
            showExitDialog()
            Analytics.logFunctionEvent(this, Platform.Merge, "Rate_Back", "")
        } else {
            DialogHelper.showBackStepDialog(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopDeviceWatch()
    }

    // ============ UI setup ============

    private fun initViews() {
        wrap = findViewById(R.id.merge_transfer_ios_progress_view)
        winGroup = findViewById(R.id.merge_transfer_ios_success_view)
        loseGroup = findViewById(R.id.merge_transfer_ios_failed_view)

        winGroup?.setOnReviewClickListener(object : TransferSuccessView.OnReviewClickListener {
            override fun onExitClick() {
                showExitDialog()
            }

            override fun onRateClick() {
                AppLauncher.launchStore(this@MergeTransferIosActivity)
            }

            override fun onFeedbackClick() {
                startActivity(Intent(this@MergeTransferIosActivity, FeedbackActivity::class.java))
            }
        })

        // Retry restarts with the current mode only while the USB manager reports a connection;
        // otherwise it tells the user the device is detached.
        loseGroup?.findViewById<Button>(R.id.transfer_failed_retry)?.setOnClickListener {
            if (UsbConnectManager.getInstance().isConnected) {
                startTransfer()
            } else {
                showDetachedDialog("iPhone")
            }
            Analytics.logFunctionEvent(
                this@MergeTransferIosActivity, Platform.Merge, "Transfer_Retry", ""
            )

        }
        loseGroup?.findViewById<Button>(R.id.transfer_failed_out_btn)
            ?.setOnClickListener {
                showExitDialog()
            }

        // Tapping the progress area restores normal brightness, then re-enables keep-screen-on
        // 2000 ms later while the progress view is still shown.
        wrap?.findViewById<LinearLayout>(R.id.transfer_ios_progress_ll)?.setOnClickListener {
            ScreenBrightness.resetBrightness(this)
            Handler(Looper.getMainLooper()).postDelayed({
                // The check skips keep-screen-on if a result view replaced the progress view
                // during the delay.
                if (wrap?.visibility == View.VISIBLE) {
                    ScreenBrightness.enableKeepScreenOn(this)
                }
            }, 2000)
        }


        updateViewVisibility(wrap)
    }

    private fun updateViewVisibility(target: View?) {
        // Chooses by the runtime type of the argument, so a null view matches no branch and leaves
        // every visibility unchanged.
        when (target) {
            is TransferProgressView -> {
                // Only the progress view keeps the screen on; both result views reset brightness.
                ScreenBrightness.enableKeepScreenOn(this)
                wrap?.visibility = View.VISIBLE
                loseGroup?.visibility = View.GONE
                winGroup?.visibility = View.GONE
            }

            is TransferFailedView -> {
                ScreenBrightness.resetBrightness(this)
                wrap?.visibility = View.GONE
                loseGroup?.visibility = View.VISIBLE
                winGroup?.visibility = View.GONE
            }

            is TransferSuccessView -> {
                ScreenBrightness.resetBrightness(this)
                wrap?.visibility = View.GONE
                loseGroup?.visibility = View.GONE
                winGroup?.visibility = View.VISIBLE
            }
        }
    }

    private fun showExitDialog() {
        val dialogView = View.inflate(this, R.layout.dialog_success_exit, null)
        val exitDialog = BaseDialog.Builder(this).setView(dialogView).build()
        dialogView.findViewById<TextView>(R.id.btn_exit_main_no).setOnClickListener {
            exitDialog.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.btn_exit_main_ok).setOnClickListener {
            exitDialog.dismiss()
            // Confirming exit restarts the device watch before returning to MainActivity;
            // cancelling just closes the dialog.
            startDeviceWatch()
            launchActivity(MainActivity::class.java)

        }
        exitDialog.showDialog()
    }

    // ============ ViewModel ============

    private fun observeViewModel() {
        vm = ViewModelProvider(this).get(MergeTransferIosVM::class.java)

        vm.status.observe(this) { code ->
            lastStatus = code
            when (code) {
                0 -> {
                    trackedDone = true
                    updateViewVisibility(winGroup)
                    showInAppReview()
                    // On success the device watch starts and the device is released before the
                    // events are logged.
                    startDeviceWatch()
                    releaseDevice()
                    // The elapsed value is integer seconds: started at 10000 ms and success at
                    // 75500 ms gives 65500 / 1000 = 65, logged as "65".
                    Analytics.logFunctionEvent(
                        this, Platform.Merge, "Transfer_Success",
                        ((System.currentTimeMillis() - started) / 1000).toString()
                    )
                    Analytics.logFunctionEvent(this, Platform.Merge, "Rate_View", "")

                }

                -1 -> {
                    mode = 0
                    updateViewVisibility(loseGroup)
                    showInstallEmptyDialog()
                }

                -2 -> {
                    mode = 0
                    updateViewVisibility(loseGroup)
                    DialogHelper.showNoticeDialog(
                        this, getString(R.string.convert_uuid_empty_text)
                    )
                }

                -5, -6 -> {
                    mode = 0
                    updateViewVisibility(loseGroup)
                    DialogHelper.showNoticeDialog(
                        this, getString(R.string.transfer_params_error_text)
                    )
                }

                -7 -> {
                    mode = 0
                    updateViewVisibility(loseGroup)
                    // Failures -7 and -3 offer the rating dialog after a delay instead of an error
                    // notice.
                    showReviewDelayed(code)
                }

                -3 -> {
                    mode = 1
                    updateViewVisibility(loseGroup)
                    showReviewDelayed(code)
                }

                -4 -> {
                    mode = 1
                    updateViewVisibility(loseGroup)
                    showFindIphoneErrorDialog()
                }

                -9 -> {
                    mode = 1
                    updateViewVisibility(loseGroup)
                    DialogHelper.showNoticeDialogWithCallback(
                        this, getString(R.string.transfer_ios_iphone_not_space)
                    )
                }

                -10 -> {
                    mode = 1
                    updateViewVisibility(loseGroup)
                    DialogHelper.showNoticeDialog(
                        this, getString(R.string.transfer_ios_iphone_icloud)
                    )
                }

                -11 -> {
                    mode = 1
                    updateViewVisibility(loseGroup)
                    // Closes the dialog held by the base activity before the MDM error dialog
                    // opens; onUsbDetached closes it again for this code.
                    dialog?.dismiss()
                    DialogHelper.showMdmErrorDialog(this)
                }
            }
        }

        vm.progress.observe(this) { submit ->
            if (wrap?.visibility == View.VISIBLE) {
                wrap?.setProgress(submit)
            }
        }

        // The first run always uses mode 0, because no status has changed it yet.
        startTransfer()
    }

    private fun showReviewDelayed(code: Int) {
        val prefs = AppPrefs.getLazyInstance()
        // Returns early when preferences say not to ask for a review or when one was already
        // posted here.
        if (!prefs.shouldShowReview(this) || markedViewed) return
        getMainHandler().postDelayed({
            ReviewDialog()
                .setCallback(Platform.Merge)
                .setPage("Transfer")
                .setValue(code.toString())
                .show2(this)

        }, 3000)
        // Set right away, not when the dialog shows, so a second failure inside the 3000 ms delay
        // posts nothing more.
        markedViewed = true
    }

    private fun showFindIphoneErrorDialog() {
        val dialogView = View.inflate(this, R.layout.dialog_find_iphone_error, null)
        val dialog = BaseDialog.Builder(this).setView(dialogView).build()
        dialogView.findViewById<TextView>(R.id.transfer_ios_close_find_btn).setOnClickListener {
            // The dialog closes, a toast asks the user to turn off the find feature, and
            // MergeFindActivity opens.
            dialog.dismiss()
            showToastResource(R.string.please_close_find)
            startActivity(Intent(this, MergeFindActivity::class.java))
        }
        dialog.showDialog()
    }

    /**
     * A reconnected device gets the merge working folder under its own id, as on the connect
     * screen; the folder and its prepared backup are kept.
     */
    override fun onDeviceReady() {
        val appID = AppPrefs.getLazyInstance().getMergeApp(this)
        // A null merge app id is passed on as an empty string.
        CacheCleaner.renameUuid(appID ?: "")
    }

    private fun showInAppReview() {
        // The review request, the success counter increment and the log event happen together,
        // only when preferences allow a review.
        if (AppPrefs.getLazyInstance().shouldShowReview(this)) {
            ReviewHelper.requestReview(this)
            AppPrefs.getLazyInstance().incrementSuccessReview(this)
            Analytics.logSuffixedEvent(
                this, Platform.Merge, "Rate_In_App", "Review_show", ""
            )

        }
    }

    private fun startTransfer() {
        // Cleared before the run so back and detach act as for an unfinished transfer until status
        // 0 arrives again.
        trackedDone = false
        updateViewVisibility(wrap)
        // Resets the bar so a retry does not show the previous run's progress.
        wrap?.setProgress(0)
        when (mode) {
            0 -> vm.startTransfer(this)
            1 -> vm.restoreBackup(this)
        }
        // Stamped after the view model call, so the logged duration starts once the run has been
        // requested.
        started = System.currentTimeMillis()
    }

    /**
     * These connection callbacks do nothing here; this screen reacts to the view model's status
     * and to USB attach and detach.
     */
    override fun onDeviceChanged(uuid1: String, uuid2: String, isEmpty: Boolean) {
    }

    override fun onConnectSuccess(uuid: String, aBoolean: Boolean) {
    }

    override fun onConnectFailed(code: Int) {
    }

    override fun onConnectRefused() {
    }

    override fun onUsbAttached() {
        showOppoOtgGuide(Platform.Merge)
    }

    /**
     * Starts at -1, so a detach before any status does not close the base dialog.
     */
    private var lastStatus = -1

    override fun onUsbDetached(name: String) {
        if (lastStatus == -11) {
            dialog?.dismiss()
        }
        // Detaching mid-run shows the failure view, whose retry then reports the missing
        // connection; after a success the success view stays.
        if (!trackedDone) {
            updateViewVisibility(loseGroup)
        }
    }

    override fun onConnectRequested() {
    }
}
