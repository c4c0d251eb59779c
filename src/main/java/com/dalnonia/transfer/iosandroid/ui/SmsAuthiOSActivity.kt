/*
 * Drives phone-number verification: it reads country, phone and oldDevice from the launching
 * intent into SmsiOSVM, binds a code input and three send rows (in-app, SMS, voice), and reacts to
 * the view model's send, key and auth LiveData streams. Send results set the title text and start
 * countdowns that re-enable the SMS and voice rows. Auth results clear the input and show an
 * error, or start an in-app code request. A successful key result returns the key to the caller
 * with RESULT_OK. The calls in onCreate must run in order, because each step reads state that the
 * step before it sets.
 */
package com.dalnonia.transfer.iosandroid.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.common.widget.VerificationCodeInputView
import com.dalnonia.transfer.common.widget.VerificationCodeInputView.InputListener
import com.dalnonia.transfer.ios.model.AuthResultModel
import com.dalnonia.transfer.ios.model.KeyResultModel
import com.dalnonia.transfer.ios.model.SmsAuthModel
import com.dalnonia.transfer.iosandroid.ui.dialog.CaptchaDialogIOS
import com.dalnonia.transfer.iosandroid.vm.SmsiOSVM

import unnamed.Analytics
import unnamed.AppPrefs
import unnamed.DialogHelper
import unnamed.FormatUtils2
import unnamed.NetworkChecker
import unnamed.Platform
import unnamed.SessionManager
import unnamed.SpanTextHelper

/**
 * Acts as its own click listener for the three send rows and as the input listener for
 * codeInputView. All UI updates are done in LiveData observers tied to this activity's lifecycle.
 */
class SmsAuthiOSActivity : BaseMenuActivity(), View.OnClickListener, InputListener {

    private lateinit var smsVM: SmsiOSVM
    private lateinit var codeInputView: VerificationCodeInputView
    private lateinit var verifyTitle: TextView
    private lateinit var llSendInApp: LinearLayout
    private lateinit var llSendSms: LinearLayout
    private lateinit var llSendVoice: LinearLayout
    private lateinit var tvSmsTime: TextView
    private lateinit var tvVoiceTime: TextView
    private lateinit var tvSendInApp: TextView
    private lateinit var tvSendSms: TextView

    private lateinit var llAbTest: LinearLayout

    /**
     * Holds the SMS row countdown that updateSmsCountdown creates. It is cancelled before being
     * replaced and again in onDestroy, so at most one SMS timer runs at a time.
     */
    private var inAppTimer: CountDownTimer? = null
    private var voiceTimer: CountDownTimer? = null

    // A/B Test
    private var abTestReversed = true

    /**
     * Back navigation runs first and the event is logged after it.
     */
    override fun onBackAction() {
        onBackPressed()
        Analytics.logFunctionEvent(this, Platform.iOSA, "Verify_Back", "")
    }

    /**
     * Reverses the child order of llAbTest in place. With children A, B, C, the range 3 downTo 1
     * maps to indices 2, 1, 0 and gives [C, B, A], which is added back after all views are
     * removed. With no children the range is empty, so only the flag flips.
     */
    private fun toggleAbTestOrder() {
        val container = llAbTest
        val views = (container.childCount downTo 1).map { container.getChildAt(it - 1) }
        container.removeAllViews()
        views.forEach { container.addView(it) }
        abTestReversed = !abTestReversed
    }

    /**
     * True when the view model has no current phone or the session is already verified. This
     * decides both the initial row order and which request resetResendButtons sends first.
     */
    private fun isInAppVerification() = smsVM.currentPhone == null || SessionManager.getInstance().isVerified

    /**
     * Must run before bindViews and observeViewModel, since both read smsVM. A missing intent or
     * extra leaves the matching field null.
     */
    private fun initVerificationArgs() {
        smsVM = ViewModelProvider(this).get(SmsiOSVM::class.java)
        smsVM.country = intent?.getStringExtra("country")
        smsVM.phone = intent?.getStringExtra("phone")
        smsVM.oldDevice = intent?.getStringExtra("oldDevice")
    }

    private fun observeViewModel() {
        // dismissDialog runs first, so the loading shown by showLoading is cleared on every
        // outcome. sendType 0 selects the in-app wording, and any other value selects the SMS
        // wording.
        smsVM.smsModelData.observe(this, Observer { smsModel: SmsAuthModel? ->
            dismissDialog()
            if (smsModel != null) {
                if (smsModel.isSuccess()) {
                    verifyTitle.setTextColor(verifyTitle.getResources().getColor(R.color.text_title))
                    if(smsVM.sendType == 0){
                        verifyTitle.text = getString(R.string.send_inapp_code_success, AppPrefs.getLazyInstance().getRestoreApp(this), smsVM.currentPhone)
                    } else{
                        val titleHint = getString(R.string.verify_title, smsVM.countryCode, smsVM.maskedPhone)
                        val bgText = getString(R.string.verify_title_bg)
                        SpanTextHelper.applySpans(this, titleHint, arrayOf(bgText), verifyTitle)
                    }
                    Analytics.logFunctionEvent(verifyTitle.getContext(), Platform.iOSA, "Verify_Success", "")
                } else if (smsModel.isWaitLimit()) {
                    verifyTitle.setTextColor(verifyTitle.getResources().getColor(R.color.failed_text_color))
                    if(smsVM.sendType == 0){
                        verifyTitle.text = getString(R.string.send_inapp_code_fail)
                    } else {
                        verifyTitle.text = getString(R.string.verify_title_wait_after)
                    }
                } else if (smsModel.isNeedInAppCode()){
                    sendInAppCode()
                } else if (smsModel.isNeedCaptcha()) {
                    CaptchaDialogIOS().show(supportFragmentManager, null)
                } else {
                    verifyTitle.setTextColor(verifyTitle.getResources().getColor(R.color.failed_text_color))
                    if(smsVM.sendType == 0){
                        verifyTitle.text = getString(R.string.send_inapp_code_fail)
                    } else {
                        verifyTitle.text = getString(R.string.send_sms_fail)
                    }
                }
                // Every non-null result re-enables the in-app row and refreshes both countdowns. A
                // null wait time leaves the matching row as it is.
                llSendInApp.isSelected = true
                llSendInApp.isEnabled = true
                updateSmsCountdown(smsModel.getSmsWaitTime())
                updateVoiceCountdown(smsModel.getVoiceWaitTime())
                // Failures are logged, except when the server only asks for an in-app code,
                // because that case sends a new request instead.
                if(!smsModel.isSuccess() && !smsModel.isNeedInAppCode()){
                    Analytics.logFunctionEvent(this, Platform.iOSA, "Verify_Failure", smsModel.getErrorMsg()?:"")
                }
            } else {
                // A null model is shown as a send failure. No countdown is updated and the in-app
                // row keeps its current state.
                verifyTitle.setTextColor(verifyTitle.resources.getColor(R.color.failed_text_color))
                if(smsVM.sendType == 0){
                    verifyTitle.text = getString(R.string.send_inapp_code_fail)
                } else {
                    verifyTitle.text = getString(R.string.send_sms_fail)
                }
            }
        })

        // Only a successful key ends the screen. The key is put in the result intent under "key"
        // before finish().
        smsVM.keyResult.observe(this, Observer { keyResultModel: KeyResultModel? ->
            dismissDialog()
            if (keyResultModel != null) {
                if (keyResultModel.isSuccess()) {
                    val keyResult = Intent()
                    keyResult.putExtra("key", keyResultModel.getKey())
                    setResult(RESULT_OK, keyResult)
                    finish()
                } else if (keyResultModel.isNetworkError()) {
                    showToastResource(R.string.network_error)
                } else if (keyResultModel.isLimitError()) {
                    showToastResource(R.string.limit_error)
                } else {
                    // Any failure other than a network or limit error is shown in the title rather
                    // than as a toast.
                    verifyTitle.setTextColor(verifyTitle.getResources().getColor(R.color.failed_text_color))
                    verifyTitle.text = getString(R.string.verify_code_failed)
                }
            } else {
                verifyTitle.setTextColor(verifyTitle.getResources().getColor(R.color.failed_text_color))
                verifyTitle.text = getString(R.string.verify_code_failed)
            }
        })

        // Every branch except the in-app-code one clears the code input, so the user can type a
        // fresh code straight away.
        smsVM.authResult
            .observe(this, Observer { auth: AuthResultModel? ->
                dismissDialog()
                if (auth != null) {
                    if (auth.isNeedInAppCode()) {
                        sendInAppCode()
                    } else if (auth.isCodeError()) {
                        codeInputView.clearInput()
                        showToastMessage( getString(R.string.verify_code_error))
                        Analytics.logFunctionEvent(this@SmsAuthiOSActivity, Platform.iOSA, "Verify_Wrong", "")
                    } else if (auth.isWaiting()) {
                        codeInputView.clearInput()
                        verifyTitle.setTextColor(verifyTitle.getResources().getColor(R.color.failed_text_color))
                        verifyTitle.text = getString(R.string.verify_title_wait, auth.getWaitTime())
                    } else if (auth.isKeyError()) {
                        codeInputView.clearInput()
                        verifyTitle.setTextColor(verifyTitle.getResources().getColor(R.color.failed_text_color))
                        verifyTitle.text = getString(R.string.get_key_error)
                        // An empty string is passed when no restore app name is stored.
                        DialogHelper.showTwoStepErrorDialog(this@SmsAuthiOSActivity, AppPrefs.getLazyInstance().getRestoreApp(this@SmsAuthiOSActivity)?:"")
                    } else {
                        codeInputView.clearInput()
                        verifyTitle.setTextColor(verifyTitle.getResources().getColor(R.color.failed_text_color))
                        verifyTitle.text = getString(R.string.verify_code_failed_retry)
                    }
                } else {
                    // A null auth result is shown as a network error and logged as a wrong code.
                    codeInputView.clearInput()
                    verifyTitle.setTextColor(verifyTitle.getResources().getColor(R.color.failed_text_color))
                    verifyTitle.text = getString(R.string.network_error)
                    Analytics.logFunctionEvent(this, Platform.iOSA, "Verify_Wrong", "")
                }
            })


        // Sends a request as soon as the screen opens. It needs tvSendSms and tvSendInApp to be
        // bound already, which is why bindViews runs first.
        resetResendButtons()
    }

    private fun bindViews() {
        findViewById<TextView>(R.id.tv_sms_verify_tips).text = getString(R.string.logout_tips, AppPrefs.getLazyInstance().getRestoreApp(this))
        verifyTitle = findViewById(R.id.tv_sms_title)
        codeInputView = findViewById(R.id.codeInputView)
        codeInputView.setOnInputListener(this)
        llSendInApp = findViewById<LinearLayout>(R.id.ll_send_inapp_code).apply {
            setOnClickListener(this@SmsAuthiOSActivity)
        }
        llSendSms = findViewById<LinearLayout>(R.id.ll_send_sms_ios).apply {
            setOnClickListener(this@SmsAuthiOSActivity)
        }
        llSendVoice = findViewById<LinearLayout>(R.id.ll_send_voice_ios).apply {
            setOnClickListener(this@SmsAuthiOSActivity)
        }
        tvSmsTime = findViewById(R.id.tv_sms_wait_time_ios)
        tvVoiceTime = findViewById(R.id.tv_voice_wait_time_ios)
        tvSendInApp = findViewById(R.id.tv_send_inapp_code)
        tvSendSms = findViewById(R.id.tv_send_sms)

        llAbTest = findViewById(R.id.ll_abtest)
        // In-app verification flips the row order once at start, which makes abTestReversed false.
        if (isInAppVerification()) {
            toggleAbTestOrder()
        }
    }

    /**
     * Input must be non-null, because the !! assertion throws otherwise. The title is cleared
     * first, so a result from the auth observer is the only text shown.
     */
    override fun onInputComplete(input: String?) {
        showLoading()
        verifyTitle.text = ""
        smsVM.submitCode(input!!)
        Analytics.logFunctionEvent(this, Platform.iOSA, "Verify_Input", "")
    }

    override fun onInputCleared() {
    }

    /**
     * Each branch checks the network first and returns after a toast, before clearing input or
     * showing loading, so no spinner is left without a request.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ll_send_inapp_code -> {
                if (!NetworkChecker.isNetworkAvailable(this)) {
                    showToastResource(R.string.network_error)
                    return
                }
                codeInputView.clearInput()
                showLoading()
                smsVM.resendInApp()
                tvSendInApp.text = getString(R.string.resend_inapp)
                // Puts the in-app row order in its reversed state, which leaves abTestReversed
                // true.
                if (!abTestReversed) {
                    toggleAbTestOrder()
                }
            }

            R.id.ll_send_sms_ios -> {
                if (!NetworkChecker.isNetworkAvailable(this)) {
                    showToastResource(R.string.network_error)
                    return
                }
                codeInputView.clearInput()
                showLoading()
                smsVM.resendSms()
                tvSendSms.text = getString(R.string.resend_sms)
                // Puts the SMS row order back, which leaves abTestReversed false.
                if (abTestReversed) {
                    toggleAbTestOrder()
                }
            }

            R.id.ll_send_voice_ios -> {
                if (!NetworkChecker.isNetworkAvailable(this)) {
                    showToastResource(R.string.network_error)
                    return
                }
                codeInputView.clearInput()
                showLoading()
                smsVM.requestVoiceCode()
            }
        }
    }

    private fun sendInAppCode() {
        showLoading()
        smsVM.requestInAppCode(this)
    }

    /**
     * Shows loading and requests the channel that is not the default: SMS for in-app verification,
     * and in-app otherwise. The observers dismiss the loading when the response arrives.
     */
    private fun resetResendButtons(){
        showLoading()
        val isInAppVerification = isInAppVerification()
        if(isInAppVerification){
            smsVM.resendSms()
            tvSendSms.text = getString(R.string.resend_sms)
        } else {
            smsVM.resendInApp()
            tvSendInApp.text = getString(R.string.resend_inapp)
        }
    }

    /**
     * A null value changes nothing. Zero enables the row at once. A negative value disables the
     * row with no timer and does not cancel a running one. A positive value disables the row and
     * starts a timer that ticks every second. For example, 60 gives 60000 ms, and each tick shows
     * the formatted time left until onFinish clears the label and re-enables the row.
     */
    private fun updateSmsCountdown(seconds: Int?) {
        if(seconds == null){
            return
        }
        if(seconds == 0){
            llSendSms.isSelected = true
            llSendSms.isEnabled = true
            return
        }
        llSendSms.isSelected = false
        llSendSms.isEnabled = false
        if(seconds < 0) return
        inAppTimer?.cancel()
        // Int times Long gives a Long, so large second counts do not overflow Int.
        inAppTimer = object : CountDownTimer((seconds * 1000L).toLong(), 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                tvSmsTime.text = FormatUtils2.formatCountdown(millisUntilFinished)
            }

            override fun onFinish() {
                tvSmsTime.text = ""
                llSendSms.isSelected = true
                llSendSms.isEnabled = true
            }
        }
        inAppTimer?.start()
    }

    /**
     * Follows the same rules as updateSmsCountdown, but for the voice row, voiceTimer and
     * tvVoiceTime.
     */
    private fun updateVoiceCountdown(seconds: Int?) {
        if(seconds == null){
            return
        }
        if(seconds == 0){
            llSendVoice.isSelected = true
            llSendVoice.isEnabled = true
            return
        }
        llSendVoice.isSelected = false
        llSendVoice.isEnabled = false
        if(seconds < 0) return
        voiceTimer?.cancel()
        voiceTimer = object : CountDownTimer((seconds * 1000L).toLong(), 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                tvVoiceTime.text = FormatUtils2.formatCountdown(millisUntilFinished)
            }

            override fun onFinish() {
                tvVoiceTime.text = ""
                llSendVoice.isSelected = true
                llSendVoice.isEnabled = true
            }
        }
        voiceTimer?.start()
    }

    /**
     * The layout must be set before bindViews calls findViewById.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.verify_phone_number)
        setLayoutWithTitle(R.layout.act_sms_auth_ios, true, title)

        initVerificationArgs()
        bindViews()
        observeViewModel()
        Analytics.logFunctionEvent(this, Platform.iOSA, "Verify_View", "")
    }

    /**
     * Cancels both timers, so no tick or finish callback writes to views after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        inAppTimer?.cancel()
        inAppTimer = null
        voiceTimer?.cancel()
        voiceTimer = null
        super.onDestroy()
    }
}
