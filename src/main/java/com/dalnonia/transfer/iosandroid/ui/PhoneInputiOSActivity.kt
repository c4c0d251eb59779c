/*
 * Collects a dialing code and phone number, then gets an encryption key for that number and hands
 * off to the uninstall screen. Next stores both values in PhoneInputiOSVM and asks it for a cached
 * key; the answers come back through LiveData observers. If no key is cached, a two-step notice
 * leads to code auth, then to a VM key request or the SMS screen. All three success paths end in
 * saveKeyAndFinish. ChatViewModel supplies the selected country for the region label.
 */
package com.dalnonia.transfer.iosandroid.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.chat.dialog.RegionBottomDialog
import com.dalnonia.transfer.chat.vm.ChatViewModel
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.ios.ui.parse.TwoStepGuideActivity
import com.dalnonia.transfer.iosandroid.vm.PhoneInputiOSVM

import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.LogReporter
import unnamed.NetworkChecker
import unnamed.Platform

/**
 *@desc:验证手机号
 */
class PhoneInputiOSActivity : BaseMenuActivity(), View.OnClickListener {
    private lateinit var tvCountry: TextView
    private lateinit var etPhone: EditText
    private lateinit var btnNext: TextView

    /**
     * Next is enabled only when the text is longer than this, so at least five characters: "1234"
     * leaves it disabled and "12345" enables it.
     */
    private val minLength = 4
    private lateinit var phoneVM: PhoneInputiOSVM
    private val chatViewModel by lazy { ViewModelProvider(this)[ChatViewModel::class.java] }

    /**
     * Recomputes Next's enabled state after each edit. It is attached in onResume and detached in
     * onPause, so it only reacts while the screen is in the foreground.
     */
    private val phoneTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {
            val phoneStr = s.toString()
            btnNext.isEnabled = !TextUtils.isEmpty(phoneStr) && phoneStr.length > minLength
        }

    }

    /**
     * The title-bar back action goes through the normal back handling and also logs a back event.
     */
    override fun onBackAction() {
        onBackPressed()
        Analytics.logFunctionEvent(this, Platform.iOSA, "Number_Back", "")
    }

    /**
     * This is a property initializer because the Activity Result API needs registration before the
     * activity reaches STARTED. The SMS screen launched from the authResult observer returns here.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onKeyResult(it)
    }

    /**
     * Only RESULT_OK is handled, so a cancelled SMS screen leaves the user here with no message. A
     * missing or empty "key" extra shows the key error instead of saving anything.
     */
    private fun onKeyResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val key = result.data?.getStringExtra("key")
            if (key.isNullOrEmpty()) {
                showToastResource(R.string.get_key_error)
            } else {
                saveKeyAndFinish(key)
            }
        }
    }

    private fun observeViewModels() {
        // phoneVM is lateinit and assigned here. onCreate must call this before any click reaches
        // onClick, which writes firstKey and secondKey into it.
        phoneVM = ViewModelProvider(this).get(PhoneInputiOSVM::class.java)

        // An empty value means no key is cached for this number, so the two-step notice starts
        // authentication. A non-empty value is saved directly as the key.
        phoneVM.cacheKeyPath.observe(this) {
            if (it.isNullOrEmpty()) {
                showTwoStepNotice()
                LogReporter.submitIosAndroidLog("start key verify:countryCode:${phoneVM.firstKey}--phone:${phoneVM.secondKey}")
            } else {
                val eKey = it
                saveKeyAndFinish(eKey)
                LogReporter.submitIosAndroidLog("cache key:found")
            }

        }
        // A verified result asks the VM for the key, which is answered through keyResult.
        // Otherwise the loading dialog is closed and the SMS screen is started with the code,
        // phone and oldDevice flag; its result returns through onKeyResult.
        phoneVM.authResult.observe(this) {
            if (it?.isVerified == true) {
                phoneVM.getEncryptKey(this)
            } else {
                dismissDialog()
                val intent = Intent(this@PhoneInputiOSActivity, SmsAuthiOSActivity::class.java)
                intent.putExtra("country", phoneVM.firstKey)
                intent.putExtra("phone", phoneVM.secondKey)
                intent.putExtra("oldDevice", it?.oldDevice)
                resultLauncher.launch(intent)
            }
        }

        // Failures are checked in a fixed order: network error first, then the limit, then the
        // generic key error. The generic error also covers a null result.
        phoneVM.keyResult.observe(this) {
            dismissDialog()
            if (it != null) {
                if (it.isSuccess) {
                    val key = it.key
                    saveKeyAndFinish(key)
                } else {
                    if (it.isNetworkError) {
                        showToastResource(R.string.network_error)
                    } else if (it.isLimit) {
                        showToastResource(R.string.limit_error)
                    } else {
                        showToastResource(R.string.get_key_error)
                    }
                }
            } else {
                showToastResource(R.string.get_key_error)
            }
        }

    }

    private fun observeCountry() {
        chatViewModel.selectedCountry.observe(this) {

            val code = it.code
            // For example, a code of 44 shows "+44"; onClick later strips the "+" to get "44" back
            // as firstKey.
            val num = "+$code"
            tvCountry.text = num
        }
    }

    /**
     * This is the shared end of the cached, VM and SMS key paths. It saves the key, opens the
     * uninstall screen and removes this activity from the back stack.
     */
    private fun saveKeyAndFinish(key: String) {
        AppPrefs.lazyInstance.saveEncryptKey(this, key)
        launchActivity(UninstalliOSActivity::class.java)
        finish()
    }

    private fun showTwoStepNotice() {
        // Without a network the notice never appears and the flow stops with a toast, so the user
        // must press Next again.
        if (!NetworkChecker.isNetworkAvailable(this)) {
            showToastResource(R.string.network_error)
            return
        }
        val contentView = View.inflate(this, R.layout.dialog_two_step_notice, null)

        val dialog = BaseDialog.Builder(this)
            .setView(contentView)
            .build()
        //dialog提示
        val noticeView = contentView.findViewById<TextView>(R.id.tv_two_step_notice)
        // With firstKey "44" and secondKey "5550100" this reads "+44-5550100". Together with the
        // restore app name it fills the notice text.
        val deviceNmae = "+${phoneVM.firstKey}-${phoneVM.secondKey}"
        val gpName = AppPrefs.lazyInstance.getRestoreApp(this)
        noticeView?.text = getString(R.string.two_step_notice_text, deviceNmae, gpName)

        //关闭并发送授权码
        contentView.findViewById<TextView>(R.id.btn_two_step_close).setOnClickListener {
            dialog.dismiss()
            // Closing the notice is what starts authentication. The loading indicator stays until
            // dismissDialog runs in the authResult or keyResult observer.
            showLoading()
            phoneVM.authByCode()
        }
        //how do i获取双重认证码
        contentView.findViewById<TextView>(R.id.two_step_tips_how).setOnClickListener {
            startActivity(Intent(this, TwoStepGuideActivity::class.java))
        }
        dialog.showDialog()

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.input_region -> {
                val regionDialog = RegionBottomDialog()
                regionDialog.show(supportFragmentManager, null)
            }
            R.id.phone_input_ios_next -> {
                // The region label holds the dialing code with a leading "+", so removing it
                // leaves the bare code.
                phoneVM.firstKey = tvCountry.text.toString().replace("+", "")
                phoneVM.secondKey = etPhone.text.toString()
                //checkCahceKey
                if (phoneVM.firstKey.isNullOrEmpty() || phoneVM.secondKey.isNullOrEmpty()) return
                // Nothing is requested when either value is empty; otherwise the lookup answers
                // through cacheKeyPath.
                phoneVM.checkCacheKey()
                Analytics.logFunctionEvent(this, Platform.iOSA, "Number_Click", "")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.verify_phone_number)
        setLayoutWithTitle(R.layout.act_phone_input_ios, true, title)

        val content = findViewById<TextView>(R.id.tv_phone_input_ios_title)
        content.text = getString(R.string.phone_input_content_text, AppPrefs.lazyInstance.getRestoreApp(this))

        tvCountry = findViewById(R.id.input_region)
        tvCountry.setOnClickListener(this)
        btnNext = findViewById(R.id.phone_input_ios_next)
        btnNext.setOnClickListener(this)
        etPhone = findViewById(R.id.number_input_et)
        observeViewModels()
        Analytics.logFunctionEvent(this, Platform.iOSA, "Number_View", "")
        observeCountry()

        chatViewModel.readCountryList(this)

    }

    override fun onPause() {
        super.onPause()
        // Detaching here, and attaching again in onResume, keeps exactly one watcher registered
        // across pause and resume cycles.
        etPhone.removeTextChangedListener(phoneTextWatcher)
    }

    override fun onResume() {
        super.onResume()
        etPhone.addTextChangedListener(phoneTextWatcher)
    }
}
