/*
 * Runs a screen that decrypts the backup file named by the "crypt" intent extra, shows its
 * progress and the outcome, and reacts to USB connection changes. onCreate binds the views,
 * subscribes to the DecryptCryptVM live data and only then starts decryption, so the observers
 * exist before the first result arrives. The view model reports state, progress, key requests,
 * path changes and retry availability, and the observers update the shared view fields and the
 * failed flag. The failed flag decides whether going back asks for confirmation first. When the
 * view model asks for a key it does not have, AuthVerifyActivity is started for a result, and its
 * reply goes back into verifyAuthKey.
 */
package com.dalnonia.transfer.ios.ui

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.FeedbackActivity
import com.dalnonia.transfer.MainActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.widget.ArcSeekView
import com.dalnonia.transfer.ios.connect.UsbConnectReceiver
import com.dalnonia.transfer.ios.vm.DecryptCryptVM

import unnamed.AppSelectionManager
import unnamed.AppType
import unnamed.Analytics
import unnamed.Logger
import unnamed.UsbConnectListener

class DecryptCryptActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned in observeViewModel, so onCreate must call that before initCrypt or anything else
     * that uses viewModel.
     */
    private lateinit var viewModel: DecryptCryptVM
    private var progressView: ArcSeekView? = null
    private var progressText: TextView? = null
    private var stateText: TextView? = null
    private var tipsText: TextView? = null
    private var resultButton: TextView? = null
    private var outButton: TextView? = null
    private var continueButton: Button? = null
    /**
     * Set after a decrypt failure or when the auth screen returns result code 11. While it is
     * false, both the hardware back key and the back button open showBackDialog instead of
     * leaving.
     */
    private var failed = false
    /**
     * Wall-clock start of the current decrypt or key verification. The success observer uses it to
     * compute the seconds sent with the success event.
     */
    private var startTime = 0L
    /**
     * Starts as the intent extra and may be replaced by cryptPathLive. It is forwarded to
     * AuthVerifyActivity and IosDataDisplayActivity.
     */
    private var cryptPath: String? = null
    /**
     * Last key received, either from authKeyRequest or from the "key" extra returned by
     * AuthVerifyActivity.
     */
    private var authKey: String? = null
    /**
     * Request code used to start AuthVerifyActivity; onActivityResult matches on it.
     */
    private val requestCode = 0x332
    /**
     * Kept as a field so the USB onAttached callback can dismiss the detach dialog shown by an
     * earlier onDetached.
     */
    private var detachDialog: BaseDialog? = null

    /**
     * The order matters: the views must be bound before observers or showLoadingState touch them,
     * and the view model must exist before initCrypt calls startDecrypt.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_decrypt)
        bindViews()
        observeViewModel()
        initCrypt()
    }

    /**
     * The UI is reset to loading even when the extra is missing. With an empty or null path no
     * decryption starts and the screen stays at 0%.
     */
    private fun initCrypt() {
        cryptPath = intent.getStringExtra("crypt")
        showLoadingState()
        if (!TextUtils.isEmpty(cryptPath)) {
            startTime = System.currentTimeMillis()
            viewModel.startDecrypt(cryptPath!!)
        }
    }

    private fun observeViewModel() {
        viewModel = ViewModelProvider(this)[DecryptCryptVM::class.java]
        viewModel.decryptState?.observe(this, object : Observer<Int?> {
            override fun onChanged(state: Int?) {
                // Any state other than 0, including null, is treated as failure; only 0 means
                // success.
                if (state == null || state != 0) {
                    failed = true
                    showDecryptFailed()
                    // State 109 also opens the backup error dialog on top of the failure UI.
                    if (state != null && state == 109) {
                        openBackupErrorDialog()
                    }
                    // The event value is state.toString(), so a null state is sent as the text
                    // "null". Apps other than the two recognized types send no event.
                    val app: String? = AppSelectionManager.instance.get(this@DecryptCryptActivity)
                    if (app == AppType.WhatsApp.get()) {
                        Analytics.instance.sendEvent(
                            this@DecryptCryptActivity,
                            "Transfer_to_IOS",
                            "Decrypt_failed_IOS_WA",
                            state.toString()
                        )
                    } else if (app == AppType.WABusiness.get()) {
                        Analytics.instance.sendEvent(
                            this@DecryptCryptActivity, "Transfer_to_IOS",
                            "Decrypt_failed_IOS_WAB", state.toString()
                        )
                    }
                } else {
                    // Clearing failed makes back ask for confirmation again. The result button now
                    // shows next_text, and onClick reads that label to choose between moving on
                    // and retrying.
                    failed = false
                    progressView?.showNormal()
                    stateText?.setTextColor(resources.getColor(R.color.light_blue))
                    stateText?.text = getString(R.string.decrypt_complete_text)
                    tipsText?.setTextColor(resources.getColor(R.color.main_title))
                    tipsText?.text = getString(R.string.decrypt_next_text)
                    resultButton?.text = getString(R.string.next_text)
                    resultButton?.visibility = View.VISIBLE
                    outButton?.visibility = View.GONE
                    // Whole seconds since startTime, truncated by integer division; for example,
                    // 12750 ms gives 12.
                    var t = (System.currentTimeMillis() - startTime) / 1000
                    var time = t.toInt()
                    val app: String? = AppSelectionManager.instance.get(this@DecryptCryptActivity)
                    if (app == AppType.WhatsApp.get()) {
                        Analytics.instance.sendEvent(
                            this@DecryptCryptActivity,
                            "Transfer_to_IOS",
                            "Decrypt_success_IOS_WA",
                            time.toString()
                        )
                    } else if (app == AppType.WABusiness.get()) {
                        Analytics.instance.sendEvent(
                            this@DecryptCryptActivity,
                            "Transfer_to_IOS",
                            "Decrypt_success_IOS_WAB",
                            time.toString()
                        )
                    }
                }
            }
        })
        viewModel.decryptProgress?.observe(this, object : Observer<Float?> {
            override fun onChanged(progress: Float?) {
                // The label truncates toward zero, so 42.9 shows as "42%", while the arc receives
                // the unrounded float.
                progressText?.text = "${progress?.toInt()}%"
                progressView?.setProgress(progress!!)
            }
        })
        viewModel.authKeyRequest?.observe(this, object : Observer<String?> {
            override fun onChanged(key: String?) {
                // A null or empty key means the view model has none, so the user is asked through
                // AuthVerifyActivity and the reply arrives in onActivityResult. Otherwise the key
                // is verified directly and the timer restarts.
                if (TextUtils.isEmpty(key)) {
                    val intent = Intent(this@DecryptCryptActivity, AuthVerifyActivity::class.java)
                    intent.putExtra("crypt", cryptPath)
                    startActivityForResult(intent, requestCode)
                } else {
                    authKey = key
                    startTime = System.currentTimeMillis()
                    viewModel.verifyAuthKey(cryptPath, key)
                }
            }
        })
        viewModel.cryptPathLive?.observe(this, object : Observer<String?> {
            override fun onChanged(path: String?) {
                // The dialog's continue button is enabled only when the path actually changes.
                // continueButton stays null until openBackupErrorDialog has run, so before that
                // only cryptPath is updated.
                if (!cryptPath.equals(path)) {
                    continueButton?.run {
                        this.isEnabled = true
                    }
                }
                cryptPath = path
            }
        })
        viewModel.retryEnabled?.observe(this, object : Observer<Boolean?> {
            override fun onChanged(enabled: Boolean?) {
                // Like cryptPathLive, this observer only ever enables the continue button. A new
                // backup error dialog disables it again when it is built.
                if (enabled!!) {
                    continueButton?.run {
                        this.isEnabled = true
                    }
                }
            }
        })
    }

    /**
     * Only the back, result and out buttons get this activity as their click listener, and onClick
     * dispatches on the view id.
     */
    private fun bindViews() {
        findViewById<ImageButton>(R.id.decrypt_back).setOnClickListener(this)
        progressView = findViewById(R.id.decrypt_progress_view)
        progressText = findViewById(R.id.decrypt_progress_tv)
        stateText = findViewById(R.id.decrypt_state_tv)
        tipsText = findViewById(R.id.decrypt_tips_tv)
        resultButton = findViewById(R.id.decrypt_result_btn)
        outButton = findViewById(R.id.decrypt_out_btn)
        resultButton?.setOnClickListener(this)
        outButton?.setOnClickListener(this)
    }

    /**
     * Restores the neutral in-progress look and hides both result buttons. It runs before every
     * decrypt start or retry.
     */
    private fun showLoadingState() {
        progressView?.showNormal()
        progressText?.text = "0%"
        stateText?.setTextColor(resources.getColor(R.color.text_unselect))
        stateText?.text = getString(R.string.decrypt_loading_text)
        tipsText?.setTextColor(resources.getColor(R.color.main_title))
        tipsText?.text = getString(R.string.decrypt_dontclose_text)
        resultButton?.visibility = View.GONE
        outButton?.visibility = View.GONE
    }

    /**
     * A null package name fails the !! and is caught here, together with any launch error. A
     * package without a launch intent is skipped silently.
     */
    private fun launchPackage(pkg: String?) {
        try {
            val intent = packageManager.getLaunchIntentForPackage(pkg!!) ?: return
            startActivity(intent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shown for state 109. Both texts embed the selected app name, and the continue button starts
     * disabled until cryptPathLive reports a new path or retryEnabled reports true.
     */
    private fun openBackupErrorDialog() {
        val view = View.inflate(this, R.layout.dialog_backup_file_error, null)
        val builder = BaseDialog.Builder(this)
        builder.setView(view)
        var dialog = builder.build()
        val app: String? = AppSelectionManager.instance.get(this)
        // 描述
        val parseErrorTv = view.findViewById<TextView>(R.id.parse_backup_error_tv)
        parseErrorTv.text = getString(R.string.parse_backup_error_content, app)
        // 指导
        val guide = view.findViewById<TextView>(R.id.parse_file_error_create)
        guide.text = getString(R.string.parse_backup_error_how, app)
        guide.setOnClickListener {
            openActivity(BackupGuideActivity::class.java)
        }
        // Opens the selected app so the user can create a backup there; other app types do
        // nothing.
        view.findViewById<Button>(R.id.btn_goto_backup).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val app: String? = AppSelectionManager.instance.get(this@DecryptCryptActivity)
                if (app == AppType.WhatsApp.get()) {
                    launchPackage("com.whatsapp")
                } else if (app == AppType.WABusiness.get()) {
                    launchPackage("com.whatsapp.w4b")
                }
            }
        })
        // Stored in the field so the view model observers can enable it later.
        continueButton = view.findViewById<Button>(R.id.btn_create_cotinue)
        continueButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // This retry goes through retryDecrypt with the app type, not through
                // startDecrypt. For an unrecognized app the dialog closes and the loading UI
                // shows, but nothing is retried.
                dialog.dismiss()
                showLoadingState()
                val app: String? = AppSelectionManager.instance.get(this@DecryptCryptActivity)
                if (app == AppType.WhatsApp.get()) {
                    viewModel.retryDecrypt(AppType.WhatsApp)
                } else if (app == AppType.WABusiness.get()) {
                    viewModel.retryDecrypt(AppType.WABusiness)
                }
            }
        })
        continueButton?.isEnabled = false
        dialog.showDialog()
    }

    /**
     * Confirming calls onBackPressed directly, which does not pass through onKeyDown and its
     * failed check, so the screen leaves without a second prompt.
     */
    private fun showBackDialog() {
        val view = View.inflate(this, R.layout.dialog_decrypt_back, null)
        val builder = BaseDialog.Builder(this)
        builder.setView(view)
        val dialog = builder.build()
        view.findViewById<View>(R.id.btn_decrypt_back_no)
                .setOnClickListener(BackDialogCancelListener(dialog))
        view.findViewById<View>(R.id.btn_decrypt_back_ok)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dialog.dismiss()
                        onBackPressed()
                    }
                })
        dialog.showDialog()
    }

    /**
     * The device name is wrapped in curly quotes and located inside the formatted text so that
     * only that part is colored; for example, the name Disk gives the highlighted span “Disk”.
     */
    private fun showUsbDetachedDialog(productName: String?) {
        val view = View.inflate(this, R.layout.dialog_usb_detached, null)
        val builder = BaseDialog.Builder(this)
        builder.setView(view)
        detachDialog = builder.build()
        val detach_content = view.findViewById<TextView>(R.id.tv_detach_content)
        val content = "“$productName”"
        val detachContent = getString(R.string.usb_dialog_detach_content, content)
        val position = detachContent.indexOf(content)
        val builder2 = SpannableStringBuilder()
        builder2.append(detachContent)
        val colorSpan = ForegroundColorSpan(resources.getColor(R.color.light_blue))
        builder2.setSpan(colorSpan, position, position + content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        detach_content?.text = builder2
        view.findViewById<TextView>(R.id.btn_detach_out)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    detachDialog?.dismiss()
                    // Asks the USB service to stop by broadcast, then opens MainActivity.
                    sendBroadcast(Intent("com.tenor.share.stop.usb.service"))
                    startActivity(Intent(this@DecryptCryptActivity, MainActivity::class.java))
                }
            })
        detachDialog?.showDialog()
    }

    /**
     * Uses the same highlighting as the detach dialog, but on the bare app name; the selected app
     * must be non-null here because of the !!.
     */
    private fun showInstallEmptyDialog() {
        val app: String = AppSelectionManager.instance.get(this)!!
        val view = View.inflate(this, R.layout.dialog_install_empty, null)
        val builder = BaseDialog.Builder(this)
        builder.setView(view)
        val dialog = builder.build()
        val install_empty_content = view.findViewById<TextView>(R.id.tv_install_empty_content)
        val installEmptyContent = getString(R.string.usb_dialog_install_empty_content, app)
        val position = installEmptyContent.indexOf(app)
        val builder2 = SpannableStringBuilder()
        builder2.append(installEmptyContent)
        val colorSpan = ForegroundColorSpan(resources.getColor(R.color.light_blue))
        builder2.setSpan(colorSpan, position, position + app.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        install_empty_content?.text = builder2
        view.findViewById<TextView>(R.id.btn_install_empty)
                .setOnClickListener(InstallEmptyDismissListener(dialog))
        dialog.showDialog()
    }

    /**
     * Only the decrypt_click_feedback_text substring of the tips is made clickable and colored,
     * and a tap on it opens FeedbackActivity.
     */
    private fun showDecryptFailed() {
        progressView?.showFailed()
        stateText?.setTextColor(resources.getColor(R.color.failed_text_color))
        stateText?.text = getString(R.string.decrypt_failed_text)
        val tipsContent = getString(R.string.decrypt_feedback_text)
        val ck = getString(R.string.decrypt_click_feedback_text)
        val position = tipsContent.indexOf(ck)
        val builder = SpannableStringBuilder()
        builder.append(tipsContent)
        val span = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@DecryptCryptActivity, FeedbackActivity::class.java))
            }
        }
        builder.setSpan(span, position, position + ck.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val colorSpan = ForegroundColorSpan(resources.getColor(R.color.light_blue))
        builder.setSpan(colorSpan, position, position + ck.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod the ClickableSpan would receive no taps.
        tipsText?.movementMethod = LinkMovementMethod.getInstance()
        tipsText?.text = builder
        // This retry label makes onClick restart decryption instead of moving on.
        resultButton?.text = getString(R.string.retry_text)
        resultButton?.visibility = View.VISIBLE
        outButton?.visibility = View.VISIBLE
    }

    /**
     * The USB listener is registered on every resume. prepareApp receives the selected app type,
     * and other types are ignored.
     */
    override fun onResume() {
        super.onResume()
        UsbConnectReceiver.instance.registerOnConnectStateChangeListener(usbListener)
        val app: String? = AppSelectionManager.instance.get(this)
        if (app == AppType.WhatsApp.get()) {
            viewModel.prepareApp(AppType.WhatsApp)
        } else if (app == AppType.WABusiness.get()) {
            viewModel.prepareApp(AppType.WABusiness)
        }
    }

    private val usbListener: UsbConnectListener = object : UsbConnectListener {

        override fun onRequest() {
            Logger.instance.d("onRequest: DecryptCryptActivity")
        }

        // When the connected device has no backup, the install-empty dialog follows the success
        // message.
        override fun onSuccess(uuid: String, existBackup: Boolean) {
            showMessageText(getString(R.string.usb_connect_success))
            if (!existBackup) {
                showInstallEmptyDialog()
            }
            Logger.instance.d("onSuccess: DecryptCryptActivity:uuid:$uuid==$existBackup")
        }

        override fun onAttached() {
            // Dismisses only when detachDialog reports isAdded, so reattaching without a shown
            // dialog does nothing.
            if (detachDialog?.isAdded == true) {
                detachDialog?.dismiss()
            }
            Logger.instance.d("onAttached: DecryptCryptActivity")
        }

        override fun onDetached(name: String) {
            showUsbDetachedDialog(name)
            Logger.instance.d("onDetached: DecryptCryptActivity")
        }

        // Handled like onSuccess; only the new id uuid2 is logged.
        override fun onDeviceChange(uuid1: String, uuid2: String, existBackup: Boolean) {
            showMessageText(getString(R.string.usb_connect_success))
            if (!existBackup) {
                showInstallEmptyDialog()
            }
            Logger.instance.d("onDeviceChange: DecryptCryptActivity:uuid:$uuid2==$existBackup")
        }

        // Refusal and failure show the same usb_connect_failed message.
        override fun onRefuse() {
            showMessageRes(R.string.usb_connect_failed)
            Logger.instance.d("onRefuse: DecryptCryptActivity")
        }

        override fun onFailed() {
            showMessageRes(R.string.usb_connect_failed)
            Logger.instance.d("onFailed: DecryptCryptActivity")
        }

    }

    /**
     * RESULT_OK resumes with the returned key and restarts the timer. Code 11 shows the failure UI
     * and sets failed. Any other result, including cancel, closes this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                authKey = data?.getStringExtra("key")
                startTime = System.currentTimeMillis()
                viewModel.verifyAuthKey(cryptPath, authKey)
            } else if (resultCode == 11) {
                failed = true
                showDecryptFailed()
            } else {
                finish()
            }
        }
    }

    /**
     * While decryption has not failed, back opens the confirmation dialog and consumes the event;
     * after a failure back proceeds normally.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!failed) {
                showBackDialog()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.decrypt_result_btn -> {
                // Success and retry are told apart by comparing the button's current text with
                // next_text, so the two labels must stay different.
                if (resultButton?.text!! == this.getString(R.string.next_text)) {
                    val intent = Intent(this, IosDataDisplayActivity::class.java)
                    // Passes the path and a decrypt flag to the data display screen, then finishes
                    // so that back does not return here.
                    intent.putExtra("crypt", cryptPath)
                    intent.putExtra("decrypt", true)
                    startActivity(intent)
                    finish()
                } else {
                    showLoadingState()
                    // A retry from the main screen restarts with startDecrypt on the current path,
                    // unlike the dialog's retryDecrypt.
                    viewModel.startDecrypt(cryptPath!!)
                    val app: String? = AppSelectionManager.instance.get(this@DecryptCryptActivity)
                    if (app == AppType.WhatsApp.get()) {
                        Analytics.instance.sendEvent(
                            this, "Transfer_to_IOS", "Decrypt_retry_IOS_WA", ""
                        )
                    } else if (app == AppType.WABusiness.get()) {
                        Analytics.instance.sendEvent(
                            this, "Transfer_to_IOS", "Decrypt_retry_IOS_WAB", ""
                        )
                    }
                }
            }
            R.id.decrypt_out_btn -> {
                val app: String? = AppSelectionManager.instance.get(this)
                if (app == AppType.WhatsApp.get()) {
                    Analytics.instance.sendEvent(
                        this, "Transfer_to_IOS", "Decrypt_exit_IOS_WA", ""
                    )
                } else if (app == AppType.WABusiness.get()) {
                    Analytics.instance.sendEvent(
                        this, "Transfer_to_IOS", "Decrypt_exit_IOS_WAB", ""
                    )
                }
                // The exit event is sent before leaving, and only for the two recognized app
                // types.
                onBackPressed()
            }
            // The on-screen back button follows the same failed rule as the hardware back key.
            R.id.decrypt_back -> {
                if (!failed) {
                    showBackDialog()
                } else {
                    onBackPressed()
                }
            }
        }
    }

    /**
     * A nested class that holds only the dialog, not the activity, and dismisses it on click.
     */
    class BackDialogCancelListener(private val dialog: BaseDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Also holds only its dialog and closes it when the install-empty button is pressed.
     */
    class InstallEmptyDismissListener(private val dialog: BaseDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

}
