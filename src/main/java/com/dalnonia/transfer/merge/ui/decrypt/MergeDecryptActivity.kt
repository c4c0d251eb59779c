/*
 * Runs the decryption step of a chat backup merge and shows its progress, outcome and recovery
 * options. onCreate binds the views, subscribes to the LiveData fields of MergeDecryptVM, and then
 * asks the view model to match key files. If key files are matched, decryption starts directly. If
 * none are matched, a crypt15 backup goes to a password input screen, and any other backup goes to
 * an auth check. That check either derives a key from stored order info or falls back to an SMS
 * screen. Results from those screens return through two activity-result launchers, which refill
 * selectedFiles and restart decryption. The callbacks share code, phone, crypt and selectedFiles,
 * so observeViewModel must fill code and phone before any callback or click reads them.
 */
package com.dalnonia.transfer.merge.ui.decrypt

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.common.widget.ArcSeekView
import com.dalnonia.transfer.common.widget.ReviewDialog
import com.dalnonia.transfer.ios.ui.parse.EteGuideActivity
import com.dalnonia.transfer.merge.vm.MergeDecryptVM
import com.dalnonia.transfer.mine.FeedbackActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.BackupAppType
import unnamed.DialogHelper
import unnamed.FormatUtils2
import unnamed.LogReporter
import unnamed.Platform
import unnamed.PremiumStatusRepository
import unnamed.SpanTextHelper

class MergeDecryptActivity : BaseMenuActivity(), View.OnClickListener {

    /**
     * Back from the menu shows the same step dialog as the hardware back key in onKeyDown.
     */
    override fun onBackAction() {
        DialogHelper.showBackStepDialog(this)
    }

    private var viewModel: MergeDecryptVM? = null
    /**
     * Set after the first posted review, so each activity instance shows at most one review
     * dialog.
     */
    private var reviewScheduled = false
    /**
     * Set from intent extras in observeViewModel, with an empty string when the extra is missing;
     * the launcher callbacks read these later.
     */
    private lateinit var code: String
    private lateinit var phone: String
    /**
     * Backup file name from backupFileName; it selects the crypt15 branch, goes to the
     * sub-screens, and requestKey asserts it is non-null.
     */
    private var crypt: String? = null

    /**
     * Inputs handed to startDecrypt; on retry, an empty list means key-file matching reruns
     * instead of decryption.
     */
    private val selectedFiles = mutableListOf<String>()
    /**
     * Handles the result of MergeEteInputActivity; both extras must be non-empty or the result is
     * ignored.
     */
    private val eteInputLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val type = result.data?.getStringExtra("type")
                val pass = result.data?.getStringExtra("pass")
                if (!type.isNullOrEmpty() && !pass.isNullOrEmpty()) {
                    // A "normal" result is a password, which is saved before the auth check
                    // repeats; any other type is used as the single decryption input.
                    if (type == "normal") {
                        AppPrefs.getInstance().saveBackupPassword(this, pass)
                        if (code.isNotEmpty() && phone.isNotEmpty()) {
                            viewModel?.checkAuth(code, phone)
                        }
                    } else {
                        selectedFiles.clear()
                        selectedFiles.add(pass!!)
                        viewModel?.startDecrypt(this, selectedFiles, true)
                    }
                }
            }
        }

    /**
     * Handles the result of MergeSmsActivity; on success, the returned key (empty if absent)
     * becomes the only decryption input.
     */
    private val smsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                selectedFiles.clear()
                val key = result.data?.getStringExtra("key") ?: ""
                selectedFiles.add(key)
                viewModel?.startDecrypt(this, selectedFiles, true)
            } else {
                showDecryptFailed()
                // The review value -1 marks a failed or cancelled SMS step.
                scheduleReview(-1)
            }
        }

    /**
     * Assigned in bindViews; each use is null-safe except the force-unwrapped tipsText in
     * showDecryptFailed.
     */
    private var progressView: ArcSeekView? = null
    private var progressText: TextView? = null
    private var stateText: TextView? = null
    private var tipsText: TextView? = null
    private var nextButton: TextView? = null
    private var retryButton: TextView? = null
    private var outButton: TextView? = null

    /**
     * Continue button of the backup error dialog; it is non-null only while that dialog exists,
     * because dismissing the dialog clears it.
     */
    private var createButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.backup_decrypt_title)
        setLayoutWithTitle(R.layout.act_merge_decrypt, true, title)
        bindViews()
        observeViewModel()
        startDecrypt()
    }

    /**
     * Consumes the hardware back key so it shows the step dialog instead of finishing the screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogHelper.showBackStepDialog(this)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Built when decryption fails: offers a guide, a button that opens the chosen chat app, and a
     * Continue button that stays disabled until refreshFlag reports true.
     */
    private fun showBackupErrorDialog() {
        val contentView =
            View.inflate(this, R.layout.dialog_backup_file_error, null)
        val builder = BaseDialog.Builder(this)
            .setView(contentView)

        builder.setOnDismissListener {
            createButton = null
        }
        val dialog = builder.build()

        val app = AppPrefs.getInstance().getMergeApp(this)

        contentView.findViewById<TextView>(R.id.parse_backup_error_tv)
            .text = getString(R.string.ete_guide_text, app)

        contentView.findViewById<TextView>(R.id.parse_file_error_create)
            .setOnClickListener {
                startActivity(Intent(this, EteGuideActivity::class.java))
            }

        contentView.findViewById<Button>(R.id.btn_goto_backup)
            .setOnClickListener {
                // An app value matching none of the three types leaves the button with no effect.
                when (app) {
                    BackupAppType.WhatsApp.value -> AppLauncher.launchPackage(this, "com.whatsapp")
                    BackupAppType.WABusiness.value -> AppLauncher.launchPackage(this, "com.whatsapp.w4b")
                    BackupAppType.GBWhatsApp.value -> AppLauncher.launchPackage(this, "com.gbwhatsapp")
                }
            }

        createButton = contentView.findViewById(R.id.btn_create_cotinue)
        // Continue closes the dialog and restarts from key-file matching, as onCreate does.
        createButton?.setOnClickListener {
            dialog.dismiss()
            resetProgressUi()
            viewModel?.matchKeyFile(this)
            LogReporter.submitMergeLog("decrypt change to ete backup")
        }
        createButton?.isEnabled = false

        dialog.showDialog()
    }

    override fun onResume() {
        super.onResume()
        // A live dialog means the user may have left to make a new backup, so returning triggers a
        // search whose result can enable Continue.
        if (createButton != null) {
            viewModel?.searchNewBackup(this)
        }
    }

    /**
     * The value tags the review with the outcome, such as -1 for SMS failure or -2 for missing
     * order info; the dialog is posted 3000 ms later on the main handler.
     */
    private fun scheduleReview(value: Int) {
        if (AppPrefs.getInstance().shouldShowReview(this) && !reviewScheduled) {
            getMainHandler().postDelayed({
                ReviewDialog().setCallback(Platform.Merge)
                    .setPage("Decrypt").setValue("$value").show(this)
            }, 3 * 1000L)
            reviewScheduled = true
        }
    }

    private fun observeViewModel() {
        code = intent.getStringExtra("code") ?: ""
        phone = intent.getStringExtra("phone") ?: ""
        val vm = ViewModelProvider(this)[MergeDecryptVM::class.java]
        viewModel = vm
        // A null or non-zero code counts as failure and also opens the backup error dialog; only 0
        // counts as success.
        vm.resultCode?.observe(this) {
            if (it == null || it != 0) {
                showDecryptFailed()
                showBackupErrorDialog()
            } else {
                showDecryptComplete()
            }
        }

        // A positive size reports a shortfall in storage, shown with the formatted size; null or 0
        // is ignored.
        vm.backupSize?.observe(this) {
            if (it != null && it > 0L) {
                showDecryptFailed()
                val msg = getString(R.string.size_not_enough_title, FormatUtils2.formatSizeDecimal(it))
                DialogHelper.showNoticeDialog(this, msg)
            }
        }

        // The label truncates, so 42.7 shows as "42%", while the arc receives the exact value.
        vm.progress?.observe(this) {
            progressText?.text = "${it?.toInt()}%"
            progressView?.progress = it!!
        }

        // Matched files start decryption with the flag false, while launcher and retry paths pass
        // true.
        vm.matchedFiles?.observe(this) {
            if (!it.isNullOrEmpty()) {
                selectedFiles.clear()
                selectedFiles.addAll(it)
                vm.startDecrypt(this, selectedFiles, false)
            } else {
                // The crypt15 branch depends on crypt already holding the file name when this list
                // arrives empty.
                if (crypt != null && crypt!!.contains("crypt15")) {
                    val intent = Intent(this, MergeEteInputActivity::class.java)
                    intent.putExtra("code", code)
                    intent.putExtra("phone", phone)
                    intent.putExtra("crypt", crypt)
                    eteInputLauncher.launch(intent)
                } else {
                    // Without both code and phone, nothing further happens and the progress UI
                    // stays in its loading state.
                    if (code.isNotEmpty() && phone.isNotEmpty()) {
                        vm.checkAuth(code, phone)
                    }
                }
            }
        }
        // A successful auth derives the key from order info; a null or failed result sends the
        // user to SMS verification, passing oldDevice when present.
        vm.authResult?.observe(this) { result ->
            if (result != null && result.isSuccess) {
                requestKey()
            } else {
                val intent = Intent(this, MergeSmsActivity::class.java)
                intent.putExtra("crypt", crypt)
                intent.putExtra("code", code)
                intent.putExtra("phone", phone)
                intent.putExtra("oldDevice", result?.oldDevice)
                smsLauncher.launch(intent)
            }
        }
        vm.backupFileName?.observe(this) {
            crypt = it
        }
        vm.refreshFlag?.observe(this) {
            // Only true enables Continue; false leaves it unchanged.
            if (it!!) {
                createButton?.isEnabled = true
            }
        }
    }

    private fun bindViews() {
        progressView = findViewById(R.id.merge_decrypt_progress_view)
        progressText = findViewById(R.id.merge_decrypt_progress_tv)
        stateText = findViewById(R.id.merge_decrypt_state_tv)
        tipsText = findViewById(R.id.merge_decrypt_tips_tv)
        nextButton = findViewById(R.id.merge_decrypt_next_btn)
        retryButton = findViewById(R.id.merge_decrypt_retry_btn)
        outButton = findViewById(R.id.merge_decrypt_out_btn)
        nextButton?.setOnClickListener(this)
        retryButton?.setOnClickListener(this)
        outButton?.setOnClickListener(this)
    }

    /**
     * The first pass always begins by matching key files.
     */
    private fun startDecrypt() {
        resetProgressUi()
        viewModel?.matchKeyFile(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.merge_decrypt_next_btn -> launchActivity(MergeDataDisplayActivity::class.java)
            // Retry reuses selectedFiles when a previous attempt filled it, with the flag true.
            R.id.merge_decrypt_retry_btn -> {
                resetProgressUi()
                if (selectedFiles.isEmpty()) {
                    viewModel?.matchKeyFile(this)
                } else {
                    viewModel?.startDecrypt(this, selectedFiles, true)
                }
            }

            R.id.merge_decrypt_out_btn -> onBackPressed()
        }
    }

    /**
     * Shows the loading state and hides all three action buttons.
     */
    private fun resetProgressUi() {
        progressView?.applyStartColorShader()
        progressText?.text = "0%"
        stateText?.setTextColor(resources.getColor(R.color.text_unselect))
        stateText?.text = getString(R.string.decrypt_loading_text)
        tipsText?.setTextColor(resources.getColor(R.color.main_title))
        tipsText?.text = getString(R.string.decrypt_dontclose_text)
        nextButton?.visibility = View.GONE
        retryButton?.visibility = View.GONE
        outButton?.visibility = View.GONE
    }

    /**
     * Clicks Next at once, so success moves straight to MergeDataDisplayActivity without user
     * input.
     */
    private fun showDecryptComplete() {
        progressView?.applyStartColorShader()
        stateText?.setTextColor(resources.getColor(R.color.light_blue))
        stateText?.text = getString(R.string.decrypt_complete_text)
        tipsText?.setTextColor(resources.getColor(R.color.main_title))
        tipsText?.text = getString(R.string.decrypt_next_text)
        nextButton?.visibility = View.VISIBLE
        retryButton?.visibility = View.GONE
        outButton?.visibility = View.GONE
        nextButton?.performClick()
    }

    /**
     * The tips text gets a clickable span on the feedback phrase that opens FeedbackActivity, and
     * Retry and Out are shown.
     */
    private fun showDecryptFailed() {
        progressView?.applyEndColorShader()
        stateText?.setTextColor(resources.getColor(R.color.failed_text_color))
        stateText?.text = getString(R.string.decrypt_failed_text)
        val tips = getString(R.string.decrypt_feedback_text)
        val clickText = getString(R.string.decrypt_click_feedback_text)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@MergeDecryptActivity, FeedbackActivity::class.java))
            }
        }
        SpanTextHelper.setSpans(this, tips, arrayOf(clickText), arrayOf(clickableSpan), tipsText!!)
        nextButton?.visibility = View.GONE
        retryButton?.visibility = View.VISIBLE
        outButton?.visibility = View.VISIBLE
    }

    /**
     * The order lookup runs on the Default dispatcher; only the failure UI switches to Main, while
     * deriveDecryptKey is called from the background coroutine.
     */
    private fun requestKey() {
        lifecycleScope.launch(Dispatchers.Default) {
            val order = PremiumStatusRepository.getInstance().getOrderInfo(this@MergeDecryptActivity)
            val deviceId = order?.orderId
            val checkCode = order?.token
            // Missing order id or token fails decryption and tags the review with -2.
            if (deviceId.isNullOrEmpty() || checkCode.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    showDecryptFailed()
                    scheduleReview(-2)
                }
            } else {
                viewModel?.deriveDecryptKey(
                    this@MergeDecryptActivity,
                    code,
                    phone,
                    crypt!!,
                    deviceId,
                    checkCode
                )
            }
        }
    }
}
