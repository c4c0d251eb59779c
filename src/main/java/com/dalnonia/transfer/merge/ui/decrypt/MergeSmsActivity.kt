package com.dalnonia.transfer.merge.ui.decrypt

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.merge.vm.MergeSmsVM
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.Analytics
import unnamed.LogReporter
import unnamed.Platform
import unnamed.PremiumStatusRepository

/**
 * Verifies the messenger account of the backup with a code (sent in the app on the old device, by
 * SMS or by a voice call), then derives the backup's key for the purchase's order. Returns
 * RESULT_OK with the extra "key": the path of the written key file.
 */
class MergeSmsActivity : BaseMenuActivity(), View.OnClickListener {

    private lateinit var smsVM: MergeSmsVM
    private lateinit var titleText: TextView
    private lateinit var codeInput: EditText
    private var code = ""
    private var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutWithTitle(R.layout.act_merge_sms, true, getString(R.string.step_verify_text))
        code = intent.getStringExtra("code") ?: ""
        phone = intent.getStringExtra("phone") ?: ""
        bindViews()
        observeViewModel()
        Analytics.logFunctionEvent(this, Platform.Merge, "Verify_View", "")
    }

    private fun bindViews() {
        titleText = findViewById(R.id.merge_sms_title_tv)
        codeInput = findViewById(R.id.merge_sms_code_et)
        findViewById<TextView>(R.id.merge_sms_verify_btn).setOnClickListener(this)
        findViewById<TextView>(R.id.merge_sms_send_inapp_tv).setOnClickListener(this)
        findViewById<TextView>(R.id.merge_sms_send_sms_tv).setOnClickListener(this)
        findViewById<TextView>(R.id.merge_sms_send_voice_tv).setOnClickListener(this)
    }

    private fun observeViewModel() {
        smsVM = ViewModelProvider(this).get(MergeSmsVM::class.java)
        smsVM.setAccount(code)
        smsVM.setPassword(phone)
        smsVM.setBackupPath(intent.getStringExtra("crypt"))

        smsVM.smsAuthLiveData.observe(this) { model ->
            dismissDialog()
            when {
                model == null -> showError(R.string.merge_sms_send_failed)
                model.isSuccess() -> {
                    titleText.setTextColor(resources.getColor(R.color.main_title))
                    titleText.text = getString(R.string.merge_sms_code_sent, "+$code $phone")
                }
                model.isNeedInAppCode() -> sendInAppCode()
                model.isWaitLimit() -> showError(R.string.merge_sms_wait_limit)
                else -> showError(R.string.merge_sms_send_failed)
            }
        }
        smsVM.authResultLiveData.observe(this) { result ->
            if (result != null && result.isSuccess) {
                requestKey()
            } else {
                dismissDialog()
                codeInput.setText("")
                showError(R.string.merge_sms_code_error)
                Analytics.logFunctionEvent(this, Platform.Merge, "Verify_Wrong", "")
            }
        }
        smsVM.keyResultLiveData.observe(this) { keyResult ->
            dismissDialog()
            if (keyResult != null && keyResult.isSuccess) {
                val data = Intent()
                data.putExtra("key", keyResult.key)
                setResult(RESULT_OK, data)
                finish()
                Analytics.logFunctionEvent(this, Platform.Merge, "Verify_Success", "")
            } else {
                showError(R.string.merge_sms_key_failed)
            }
        }
        // With the account registered on another device the code comes in its app; otherwise it
        // comes by SMS.
        if (intent.getStringExtra("oldDevice").isNullOrEmpty()) {
            showLoading()
            smsVM.requestSmsCode()
        } else {
            sendInAppCode()
        }
    }

    private fun sendInAppCode() {
        showLoading()
        smsVM.requestInAppCode()
    }

    /**
     * The key is bound to the purchase: without its order id and token nothing is requested.
     */
    private fun requestKey() {
        lifecycleScope.launch(Dispatchers.Default) {
            val order = PremiumStatusRepository.getInstance().getOrderInfo(this@MergeSmsActivity)
            val orderId = order?.orderId
            val token = order?.token
            if (orderId.isNullOrEmpty() || token.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    dismissDialog()
                    showError(R.string.merge_order_info_error)
                }
                LogReporter.submitMergeLog("sms key: no order info")
            } else {
                smsVM.getDecryptKey(this@MergeSmsActivity, orderId, token)
            }
        }
    }

    private fun showError(textId: Int) {
        titleText.setTextColor(resources.getColor(R.color.failed_text_color))
        titleText.text = getString(textId)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.merge_sms_verify_btn -> {
                val input = codeInput.text.toString().trim()
                if (input.isEmpty()) {
                    showToastResource(R.string.merge_sms_code_hint)
                    return
                }
                showLoading()
                smsVM.checkCode(input)
                Analytics.logFunctionEvent(this, Platform.Merge, "Verify_Input", "")
            }
            R.id.merge_sms_send_inapp_tv -> sendInAppCode()
            R.id.merge_sms_send_sms_tv -> {
                showLoading()
                smsVM.requestSmsCode()
            }
            R.id.merge_sms_send_voice_tv -> {
                showLoading()
                smsVM.requestVoiceCode()
            }
        }
    }

    override fun onBackAction() {
        onBackPressed()
        Analytics.logFunctionEvent(this, Platform.Merge, "Verify_Back", "")
    }
}
