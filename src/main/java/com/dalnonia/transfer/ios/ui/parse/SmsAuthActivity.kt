package com.dalnonia.transfer.ios.ui.parse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.common.widget.VerificationCodeInputView
import com.dalnonia.transfer.ios.model.EteType
import com.dalnonia.transfer.ios.ui.parse.dialog.CaptchaDialog
import com.dalnonia.transfer.ios.vm.SmsAuthVM
import unnamed.Analytics
import unnamed.AppPrefs
import unnamed.DialogHelper
import unnamed.FormatUtils2
import unnamed.NetworkChecker
import unnamed.Platform

/**
 * Verifies the phone number with a code (in-app on the old device, SMS or voice call), then fetches
 * the backup's key and returns its file path as the "key" extra. Extras in: "crypt" (the backup),
 * "country" (dial code), "phone", "oldDevice".
 */
class SmsAuthActivity : BaseMenuActivity(), View.OnClickListener, VerificationCodeInputView.InputListener {

    private lateinit var viewModel: SmsAuthVM
    private lateinit var codeInputView: VerificationCodeInputView
    private lateinit var verifyTitle: TextView
    private lateinit var llSendInApp: LinearLayout
    private lateinit var llSendSms: LinearLayout
    private lateinit var llSendVoice: LinearLayout
    private lateinit var tvSmsTime: TextView
    private lateinit var tvVoiceTime: TextView

    private var smsTimer: CountDownTimer? = null
    private var voiceTimer: CountDownTimer? = null

    /** Once the backup's password is given, the key is fetched again. */
    private val passwordLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) viewModel.fetchDecryptKey(this)
        }

    override fun onBackAction() {
        onBackPressed()
        Analytics.logFunctionEvent(this, Platform.iOS, "Verify_Back", "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutWithTitle(R.layout.act_sms_auth, true, getString(R.string.verify_phone_number))
        viewModel = ViewModelProvider(this).get(SmsAuthVM::class.java)
        viewModel.filePath = intent.getStringExtra("crypt")
        viewModel.account = intent.getStringExtra("country")
        viewModel.token = intent.getStringExtra("phone")
        viewModel.deviceId = intent.getStringExtra("oldDevice")
        bindViews()
        observeViewModel()
        // An account last used on another device gets its code in the messenger there first.
        showLoading()
        if (viewModel.deviceId.isNullOrEmpty()) viewModel.requestSmsCode() else viewModel.requestInAppCode()
        Analytics.logFunctionEvent(this, Platform.iOS, "Verify_View", "")
    }

    override fun onDestroy() {
        super.onDestroy()
        smsTimer?.cancel()
        voiceTimer?.cancel()
    }

    private fun bindViews() {
        val app = AppPrefs.getInstance().getTransferApp(this)
        findViewById<TextView>(R.id.tv_sms_verify_tips).text = getString(R.string.logout_tips, app)
        verifyTitle = findViewById(R.id.tv_sms_title)
        codeInputView = findViewById(R.id.codeInputView)
        codeInputView.setOnInputListener(this)
        llSendInApp = findViewById(R.id.ll_send_inapp_code)
        llSendSms = findViewById(R.id.ll_send_sms)
        llSendVoice = findViewById(R.id.ll_send_voice)
        tvSmsTime = findViewById(R.id.tv_sms_wait_time)
        tvVoiceTime = findViewById(R.id.tv_voice_wait_time)
        llSendInApp.setOnClickListener(this)
        llSendSms.setOnClickListener(this)
        llSendVoice.setOnClickListener(this)
    }

    private fun showFailure(text: String) {
        verifyTitle.setTextColor(resources.getColor(R.color.failed_text_color))
        verifyTitle.text = text
    }

    private fun observeViewModel() {
        viewModel.smsResult.observe(this) { sms ->
            dismissDialog()
            val inApp = viewModel.mode == 0
            when {
                sms == null -> showFailure(getString(if (inApp) R.string.send_inapp_code_fail else R.string.send_sms_fail))
                sms.isSuccess() -> {
                    verifyTitle.setTextColor(resources.getColor(R.color.text_title))
                    verifyTitle.text = if (inApp) {
                        getString(R.string.send_inapp_code_success, AppPrefs.getInstance().getTransferApp(this), viewModel.deviceId)
                    } else {
                        getString(R.string.verify_title, "+" + viewModel.account, viewModel.token)
                    }
                }
                sms.isWaitLimit() -> showFailure(getString(if (inApp) R.string.send_inapp_code_fail else R.string.verify_title_wait_after))
                sms.isNeedInAppCode() -> {
                    showLoading()
                    viewModel.requestInAppCode()
                }
                sms.isNeedCaptcha() -> CaptchaDialog().show(supportFragmentManager, null)
                else -> {
                    showFailure(getString(if (inApp) R.string.send_inapp_code_fail else R.string.send_sms_fail))
                    Analytics.logFunctionEvent(this, Platform.iOS, "Verify_Failure", sms.getErrorMsg() ?: "")
                }
            }
            if (sms != null) {
                updateCountdown(llSendSms, tvSmsTime, sms.getSmsWaitTime(), true)
                updateCountdown(llSendVoice, tvVoiceTime, sms.getVoiceWaitTime(), false)
            }
        }
        // A passed captcha lets the code request that asked for it go through.
        viewModel.captchaSendResult.observe(this) { result ->
            if (result != null && result.isSuccess()) {
                showLoading()
                when (viewModel.mode) {
                    0 -> viewModel.requestInAppCode()
                    2 -> viewModel.requestVoiceCode()
                    else -> viewModel.requestSmsCode()
                }
            }
        }
        viewModel.authResult.observe(this) { auth ->
            when {
                auth == null -> {
                    dismissDialog()
                    codeInputView.clearInput()
                    showFailure(getString(R.string.network_error))
                }
                auth.isSuccess -> viewModel.fetchDecryptKey(this)
                auth.isNeedInAppCode() -> viewModel.requestInAppCode()
                auth.isCodeError() -> {
                    dismissDialog()
                    codeInputView.clearInput()
                    showToastMessage(getString(R.string.verify_code_error))
                    Analytics.logFunctionEvent(this, Platform.iOS, "Verify_Wrong", "")
                }
                auth.isWaiting() -> {
                    dismissDialog()
                    codeInputView.clearInput()
                    showFailure(getString(R.string.verify_title_wait, auth.getWaitTime()))
                }
                auth.isKeyError() -> {
                    dismissDialog()
                    codeInputView.clearInput()
                    showFailure(getString(R.string.get_key_error))
                    DialogHelper.showTwoStepErrorDialog(this, AppPrefs.getInstance().getTransferApp(this) ?: "")
                }
                else -> {
                    dismissDialog()
                    codeInputView.clearInput()
                    showFailure(getString(R.string.verify_code_failed_retry))
                }
            }
        }
        viewModel.keyResult.observe(this) { key ->
            dismissDialog()
            when {
                key == null -> showFailure(getString(R.string.verify_code_failed))
                key.isSuccess -> {
                    setResult(Activity.RESULT_OK, Intent().putExtra("key", key.key))
                    finish()
                    Analytics.logFunctionEvent(this, Platform.iOS, "Verify_Success", "")
                }
                key.isNetworkError -> showToastResource(R.string.network_error)
                key.isLimitError -> showToastResource(R.string.limit_error)
                // A password backup (crypt15, normal ETE) asks for its password, as PhoneInputActivity does.
                key.isBackRequired && viewModel.filePath?.endsWith("crypt15") == true &&
                    AppPrefs.getInstance().getEteType(this) == EteType.Normal.value -> {
                    showToastMessage(getString(R.string.ete_input_back_please))
                    passwordLauncher.launch(Intent(this, NormalEteInputActivity::class.java))
                }
                else -> showFailure(getString(R.string.verify_code_failed))
            }
        }
    }

    /**
     * Null keeps the button as it is, 0 enables it, a negative value disables it and a positive
     * one disables it for that many seconds.
     */
    private fun updateCountdown(button: LinearLayout, timeText: TextView, seconds: Int?, sms: Boolean) {
        if (seconds == null) return
        button.isEnabled = seconds == 0
        if (seconds <= 0) return
        val timer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                timeText.text = FormatUtils2.formatCountdown(millisUntilFinished)
            }

            override fun onFinish() {
                timeText.text = ""
                button.isEnabled = true
            }
        }
        if (sms) {
            smsTimer?.cancel()
            smsTimer = timer
        } else {
            voiceTimer?.cancel()
            voiceTimer = timer
        }
        timer.start()
    }

    override fun onClick(view: View?) {
        if (!NetworkChecker.isNetworkAvailable(this)) {
            showToastResource(R.string.network_error)
            return
        }
        codeInputView.clearInput()
        showLoading()
        when (view?.id) {
            R.id.ll_send_inapp_code -> viewModel.requestInAppCode()
            R.id.ll_send_sms -> viewModel.requestSmsCode()
            R.id.ll_send_voice -> viewModel.requestVoiceCode()
        }
    }

    override fun onInputCompleted(content: String) {
        showLoading()
        verifyTitle.text = ""
        viewModel.checkCode(content)
        Analytics.logFunctionEvent(this, Platform.iOS, "Verify_Input", "")
    }
}
