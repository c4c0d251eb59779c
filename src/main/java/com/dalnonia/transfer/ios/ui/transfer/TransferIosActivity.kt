/*
 * Runs the transfer screen that moves iPhone data to this device. It stacks three state views
 * (progress, success, failure) and shows exactly one at a time. It listens to the view model's
 * result and progress LiveData. Each run starts through resetTransfer, which calls startTransfer
 * or restoreBackup depending on transferMode. Each result code picks the visible view and the
 * dialog to show, and it sets the mode the next retry will use. USB detach and back handling read
 * the transferSucceeded and lastStatus values that the result observer writes.
 */
package com.dalnonia.transfer.ios.ui.transfer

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
import com.dalnonia.transfer.ios.vm.TransferIosVM
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.mine.FeedbackActivity
import unnamed.AppLauncher
import unnamed.Analytics
import unnamed.CacheCleaner
import unnamed.DialogHelper
import unnamed.PlatformType
import unnamed.ReviewHelper
import unnamed.ScreenBrightness
import unnamed.WhatsAppDetector

class TransferIosActivity : BaseConnectActivity() {

    /**
     * Wall-clock millis stamped by every resetTransfer; on success the elapsed time is logged in
     * whole seconds, e.g. 95,400 ms becomes "95".
     */
    private var startTime: Long = 0

    // 进度页面以及结果页面
    private var progressView: TransferProgressView? = null
    private var successView: TransferSuccessView? = null
    private var failedView: TransferFailedView? = null

    /**
     * Assigned in setupObservers, so every use goes through a safe call.
     */
    private var viewModel: TransferIosVM? = null

    // transfer success flag
    private var transferSucceeded: Boolean = false

    // 0: startTransfer, 1: restoreBackup
    private var transferMode: Int = 0
    /**
     * Starts at -1, which is also a real failure code; it is only compared with -11, in
     * onUsbDetached.
     */
    private var lastStatus: Int = -1
    /**
     * Never cleared, so at most one delayed review dialog is queued per activity instance.
     */
    private var reviewScheduled: Boolean = false

    override fun onBackPressed() {
        super.onBackPressed()
        // 屏幕返回点击事件
        Analytics.logFunctionEvent(this, PlatformType.iOS, "Transfer_BackDialogue", "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.step_transfer_text)
        setLayoutWithTitle(R.layout.act_transfer_ios, true, title)

        // Views must be bound first, because setupObservers ends with resetTransfer, which shows
        // progressView and zeroes its progress.
        bindViews()
        setupObservers()

        Analytics.logFunctionEvent(
            this,
            PlatformType.iOS,
            "Transfer_View",
            ""
        )
    }

    private fun setupObservers() {
        // 使用ViewModelProvider获取ViewModel
        viewModel = ViewModelProvider(this)[TransferIosVM::class.java]

        // 观察转移状态结果
        viewModel?.result?.observe(this) { status ->
            lastStatus = status

            // Success: the flag is set before anything else, so a later USB detach leaves the
            // success view in place; after the review request, device watching restarts and the
            // device is released.
            if (status == 0) {
                transferSucceeded = true
                showStateView(successView)
                requestInAppReview()
                startDeviceWatch()
                releaseDevice()
                Analytics.logFunctionEvent(
                    this,
                    PlatformType.iOS,
                    "Transfer_Success",
                    ((System.currentTimeMillis() - startTime) / 1000).toString()
                )

                Analytics.logFunctionEvent(
                    this, PlatformType.iOS,
                    "Rate_View", ""
                )

                Analytics.logAppsFlyerEvent(this, "android_ios_finish")
            } else if (status == -1) {
                // Codes -1, -2, -5, -6 and -7 set mode 0, so a retry calls startTransfer again;
                // codes -3, -4, -9, -10 and -11 set mode 1, so a retry calls restoreBackup. Any
                // other code, such as -8, only updates lastStatus and leaves the screen unchanged.
                transferMode = 0
                showStateView(failedView)
                showInstallEmptyDialog()
            } else if (status == -2) {
                transferMode = 0
                showStateView(failedView)
                DialogHelper.showNoticeDialog(
                    this,
                    getString(R.string.convert_uuid_empty_text)
                )
            } else if (status == -5 || status == -6) {
                transferMode = 0
                showStateView(failedView)
                DialogHelper.showNoticeDialog(
                    this,
                    getString(R.string.transfer_params_error_text)
                )
            } else if (status == -7) {
                // -7 and -3 show no notice dialog; they may queue the review dialog for three
                // seconds later instead.
                transferMode = 0
                showStateView(failedView)
                scheduleReviewDelayed(status)
            } else if (status == -3) {
                transferMode = 1
                showStateView(failedView)
                scheduleReviewDelayed(status)
            } else if (status == -4) {
                transferMode = 1
                showStateView(failedView)
                showFindIphoneError()
            } else if (status == -9) {
                transferMode = 1
                showStateView(failedView)
                DialogHelper.showNoticeDialogWithCallback(
                    this, getString(R.string.transfer_ios_iphone_not_space)
                )
            } else if (status == -10) {
                transferMode = 1
                showStateView(failedView)
                DialogHelper.showNoticeDialog(
                    this, getString(R.string.transfer_ios_iphone_icloud)
                )
            } else if (status == -11) {
                transferMode = 1
                showStateView(failedView)
                // The inherited dialog property is closed before the MDM error dialog opens;
                // onUsbDetached closes it again while lastStatus is -11.
                dialog?.dismiss()
                DialogHelper.showMdmErrorDialog(this)
            }
        }

        // 观察转移进度
        viewModel?.progress?.observe(this) { progress: Int ->
            if (progressView != null && progressView?.visibility == View.VISIBLE) {
                progressView?.setProgress(progress)
            }
        }

        // transferMode starts at 0, so the first run after creation is always startTransfer.
        resetTransfer()
    }

    private fun bindViews() {
        progressView = findViewById(R.id.transfer_ios_progress_view)
        successView = findViewById(R.id.transfer_ios_success_view)
        failedView = findViewById(R.id.transfer_ios_failed_view)

        successView?.setOnReviewClickListener(object : TransferSuccessView.OnReviewClickListener {
            override fun onExitClick() {
                showExitDialog()
            }

            override fun onFeedbackClick() {
                startActivity(Intent(this@TransferIosActivity, FeedbackActivity::class.java))
            }

            override fun onRateClick() {
                AppLauncher.launch(this@TransferIosActivity)
            }
        })

        // A retry restarts only when UsbConnectManager reports a connection; otherwise the
        // detached dialog is shown. The retry event is logged in both cases.
        failedView?.findViewById<Button>(R.id.transfer_failed_retry)?.setOnClickListener {
            if (UsbConnectManager.instance.isConnected()) {
                // 用户在前端连接后，进行重新传输
                resetTransfer()
            } else {
                showDetachedDialog("iPhone")
            }
            Analytics.logFunctionEvent(
                this,
                PlatformType.iOS,
                "Transfer_Retry",
                ""
            )
        }

        failedView?.findViewById<Button>(R.id.transfer_failed_out_btn)?.setOnClickListener {
            showExitDialog()
        }

        progressView?.findViewById<LinearLayout>(R.id.transfer_ios_progress_ll)
            ?.setOnClickListener {
                // 点击后先恢复亮度，2秒后重新保持屏幕常亮
                ScreenBrightness.resetBrightness(this)
                // Each tap posts its own delayed callback. After 2000 ms, keep-screen-on is
                // reapplied only if the progress view is still showing, so a result screen's
                // brightness reset is not overridden.
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.postDelayed({
                    if (progressView?.visibility == View.VISIBLE) {
                        ScreenBrightness.enableKeepScreenOn(this)
                    }
                }, 2000)
            }

        // Initial state before any result arrives.
        showStateView(progressView)
    }

    /**
     * Dispatches on the runtime type of the argument, not on identity; a null or any other View
     * falls through and changes nothing. The progress state keeps the screen on, and both result
     * states restore normal brightness.
     */
    private fun showStateView(newView: View?) {
        if (newView is TransferProgressView) {
            ScreenBrightness.enableKeepScreenOn(this)
            progressView?.visibility = View.VISIBLE
            failedView?.visibility = View.GONE
            successView?.visibility = View.GONE
        } else if (newView is TransferFailedView) {
            ScreenBrightness.resetBrightness(this)
            progressView?.visibility = View.GONE
            failedView?.visibility = View.VISIBLE
            successView?.visibility = View.GONE
        } else if (newView is TransferSuccessView) {
            ScreenBrightness.resetBrightness(this)
            progressView?.visibility = View.GONE
            failedView?.visibility = View.GONE
            successView?.visibility = View.VISIBLE
        }
    }

    private fun showExitDialog() {
        val view = View.inflate(this, R.layout.dialog_success_exit, null)

        // Shared by the success view's exit button, the failure view's exit button and
        // onBackAction after a success.
        val baseDialog = BaseDialog.Builder(this)
            .setView(view)
            .build()

        // 定义关闭按钮的逻辑
        val btnClose = view.findViewById<TextView>(R.id.btn_exit_main_no)
        btnClose.setOnClickListener { baseDialog.dismiss() }

        // 定义确认按钮的逻辑：返回主页面
        val btnUninstall = view.findViewById<TextView>(R.id.btn_exit_main_ok)
        // Confirming restarts device watching before leaving for MainActivity.
        btnUninstall.setOnClickListener {
            baseDialog.dismiss()
            startDeviceWatch()
            launchActivity(MainActivity::class.java)
        }

        // 显示对话框
        baseDialog.showDialog()
    }

    /**
     * Clears the success flag, returns the screen to progress at zero and starts the job for the
     * current mode. A mode other than 0 or 1 starts nothing but still stamps startTime.
     */
    private fun resetTransfer() {
        transferSucceeded = false

        showStateView(progressView)
        progressView?.setProgress(0)

        when (transferMode) {
            0 -> viewModel?.startTransfer(this)
            1 -> viewModel?.restoreBackup(this)
        }
        // Stamped after the start call, so the logged duration counts from that point.
        startTime = System.currentTimeMillis()
    }

    /**
     * A new intent to this running instance restarts the transfer in whatever mode the last result
     * left.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        resetTransfer()
    }

    override fun onUsbAttached() {
        showOppoOtgGuide(PlatformType.iOS)
    }

    /**
     * Once a transfer has succeeded, a detach keeps the success view; before that, it forces the
     * failure view, from which retry checks the connection again.
     */
    override fun onUsbDetached(name: String) {
        if (lastStatus == -11) {
            dialog?.dismiss()
        }
        if (!transferSucceeded) {
            showStateView(failedView)
        }
    }

    override fun onConnectSuccess(uuid: String, isUsb: Boolean) {
        // nothing
    }

    override fun onConnectFailed(errorCode: Int) {
        // nothing
    }

    override fun onDeviceChanged(
        uuid1: String, uuid2: String,
        isUsb: Boolean
    ) {
        // nothing
    }

    /**
     * When the detector has no cache path, an empty string is passed rather than null.
     */
    override fun onDeviceReady() {
        CacheCleaner.INSTANCE.setCachePath(
            WhatsAppDetector.getInstance().getCachePath(this) ?: ""
        )
    }

    /**
     * The review is requested and recorded through markReviewShown only when the detector allows
     * it; the event is logged only in that case.
     */
    private fun requestInAppReview() {
        val detector = WhatsAppDetector.getInstance()
        if (detector.shouldShowReview(this)) {
            ReviewHelper.requestReview(this)
            detector.markReviewShown(this)
            Analytics.logSuffixedEvent(
                this, PlatformType.iOS, "Rate_In_App",
                "Review_show", ""
            )
        }
    }

    /**
     * Posts on the main handler with a 3000 ms delay. The failure code goes in as the dialog's
     * value, e.g. -7 becomes "-7", with page "Transfer".
     */
    private fun scheduleReviewDelayed(status: Int) {
        val detector = WhatsAppDetector.getInstance()
        if (detector.shouldShowReview(this) && !reviewScheduled) {
            getMainHandler().postDelayed({
                ReviewDialog().setCallback(PlatformType.iOS)
                    .setPage("Transfer").setValue(status.toString()).show2(this)
            }, 3000L)
            reviewScheduled = true
        }
    }

    override fun onConnectRequested() {
        // nothing
    }

    override fun onConnectRefused() {
        // nothing
    }

    /**
     * Stops the device watch that the success handler and the exit dialog start.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopDeviceWatch()
    }

    /**
     * Shown for code -4. The button closes the dialog, shows a toast and opens
     * CloseFindIPhoneActivity; afterwards, retry resumes in restore mode.
     */
    private fun showFindIphoneError() {
        val view = View.inflate(this, R.layout.dialog_find_iphone_error, null)
        
        val dialog = BaseDialog.Builder(this)
            .setView(view)
            .build()
            
        val btnOpenDialog = view.findViewById<TextView>(R.id.transfer_ios_close_find_btn)
        btnOpenDialog.setOnClickListener {
            dialog.dismiss()
            showToastResource(R.string.please_close_find)
            val intent = Intent(this@TransferIosActivity, CloseFindIPhoneActivity::class.java)
            startActivity(intent)
        }
        
        dialog.showDialog()
    }

    /**
     * Before success, back leads to the step-back dialog; after success, it offers the exit dialog
     * and logs Rate_Back.
     */
    override fun onBackAction() {
        if (transferSucceeded) {
            showExitDialog()
            Analytics.logFunctionEvent(this, PlatformType.iOS, "Rate_Back", "")
        } else {
            DialogHelper.showBackStepDialog(this)
        }
    }

    // 在Activity中添加按键事件监听
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returns true without calling super, so the default back handling for this key-down event
        // does not run here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 虚拟按键和实体按键都会进入这里
            onBackAction()
            // 返回true表示事件已处理，不再继续传递
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
