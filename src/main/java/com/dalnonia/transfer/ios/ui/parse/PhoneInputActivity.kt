/*
 * Collects a country dial code and a phone number, then drives a view-model flow of authentication
 * and key fetching whose outcome goes back to the caller as a "key" extra with RESULT_OK. The Next
 * button stores verifyCode and phoneNumber in PhoneCountryVM, sometimes after a notice dialog. The
 * observers registered in observeViewModel then react to authSuccess, authResult and keyResult. A
 * failed authResult hands off to SmsAuthActivity, and a successful one may first route through
 * NormalEteInputActivity; both sub-screens rejoin the flow through the two result launchers.
 * ChatViewModel supplies the country list and the selected country shown in the region field.
 */
package com.dalnonia.transfer.ios.ui.parse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.chat.dialog.RegionBottomDialog
import com.dalnonia.transfer.chat.vm.ChatViewModel
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.common.widget.BubbleView
import com.dalnonia.transfer.ios.model.EteType
import com.dalnonia.transfer.ios.vm.PhoneCountryVM
import unnamed.Analytics
import unnamed.AppPrefs
import unnamed.DialogHelper
import unnamed.MessengerApp
import unnamed.NetworkChecker
import unnamed.Platform

/**
 * Input phone number for authentication.
 */
class PhoneInputActivity : BaseMenuActivity(), View.OnClickListener {

    /**
     * Next stays disabled until the input is longer than this: 5 characters enable it, while 4 or
     * fewer keep it disabled.
     */
    private val maxPhoneLength = 4

    /**
     * Each lazy holder resolves its view model from this activity's ViewModelProvider on first
     * use, so the instance is shared across the observers and click handlers.
     */
    private val chatVmLazy = lazy { ViewModelProvider(this).get(ChatViewModel::class.java) }
    private val chatViewModel by chatVmLazy

    private val phoneCountryVmLazy = lazy { ViewModelProvider(this).get(PhoneCountryVM::class.java) }
    private val phoneCountryVm by phoneCountryVmLazy

    private lateinit var countryTv: TextView
    private lateinit var phoneEt: EditText
    private lateinit var nextBtn: TextView
    private lateinit var checkLoadingIv: ImageView

    /**
     * Re-evaluates Next on each edit; it is attached only between onResume and onPause.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            val text = s.toString()
            nextBtn.isEnabled = !TextUtils.isEmpty(text) && text.length > maxPhoneLength
        }
    }

    /**
     * Receives the SmsAuthActivity result. On RESULT_OK it copies that screen's "key" extra into
     * this activity's own result and finishes, so the key passes straight through; any other
     * result code leaves this screen open.
     */
    private val passThroughLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if(it.resultCode == Activity.RESULT_OK) {
                val data = Intent()
                // If the returned intent or its "key" extra is absent, null is forwarded as the
                // key.
                data.putExtra("key", it.data?.getStringExtra("key"))
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }

    /**
     * Receives the NormalEteInputActivity result and resumes the flow only on RESULT_OK by
     * requesting the key, whose outcome arrives through keyResult.
     */
    private val verifyLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK)
                phoneCountryVm.getDecryptKey(this)
        }

    override fun onBackAction() {
        onBackPressed()
        Analytics.logFunctionEvent(this, Platform.iOS, "Number_Back", "")
    }

    private fun initViews() {
        // The "crypt" extra is kept as countryCode; it later selects the crypt15 branch and is
        // forwarded to SmsAuthActivity.
        phoneCountryVm.countryCode = intent.getStringExtra("crypt")
        countryTv = findViewById(R.id.chat_region)
        countryTv.setOnClickListener(this)
        phoneEt = findViewById(R.id.number_input_et)
        nextBtn = findViewById(R.id.phone_input_next)
        nextBtn.setOnClickListener(this)
        checkLoadingIv = findViewById(R.id.iv_check_loading)

        // Set here because the watcher reacts only to later edits.
        nextBtn.isEnabled = false
        findViewById<ImageView>(R.id.phone_tip).setOnClickListener {
            Analytics.logFunctionEvent(this, Platform.iOS, "Number_Tip", "")
            showTipsPopup(it) }
        // If the key text is not found, indexOf returns -1 and setSpan throws; the catch prints it
        // and leaves skip_auth without styling or a link.
        try {
            val fullString = getString(R.string.skip_auth)
            val key = getString(R.string.skip_auth_key)
            val ssb = SpannableStringBuilder(fullString)
            // The search ignores case, so the key still matches when its letter case differs
            // within the full string.
            val keyIndex = fullString.indexOf(key, 0, true)
            ssb.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.deep_blue)),
                keyIndex,
                keyIndex + key.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            // Covers the same range as the colour span and opens EteGuideActivity when tapped.
            ssb.setSpan(object: ClickableSpan() {
                override fun onClick(widget: View) {
                    Analytics.logFunctionEvent(this@PhoneInputActivity, Platform.iOS, "Number_Backup", "")
                    startActivity(Intent(this@PhoneInputActivity, EteGuideActivity::class.java))
                }
            }, keyIndex, keyIndex + key.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            findViewById<TextView>(R.id.skip_auth).let {
                it.text = ssb
                // Without LinkMovementMethod the ClickableSpan would not receive taps.
                it.movementMethod = LinkMovementMethod.getInstance()
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun observeViewModel() {
        // Only a false value acts on the screen: it dismisses the loading dialog and reports a
        // number mismatch that names the selected app.
        phoneCountryVm.authSuccess.observe(this@PhoneInputActivity) {
            if (!it) {
                dismissDialog()
                showToastMessage(getString(R.string.phone_diff_error, AppPrefs.getInstance().getSelectedApp(this)))
                Analytics.logFunctionEvent(this, Platform.iOS, "Number_Different", "")
            }
        }
        // On success, a crypt15 code with the Normal ete type first goes to
        // NormalEteInputActivity, and the key is fetched only after verifyLauncher gets RESULT_OK.
        // Every other success fetches the key directly. A null result counts as failure and leads
        // to SMS authentication.
        phoneCountryVm.authResult.observe(this@PhoneInputActivity) { re ->
            if (re?.isSuccess == true) { //auth success, get key
                if (phoneCountryVm.countryCode?.endsWith("crypt15") == true) {
                    val ete =  AppPrefs.getInstance().getEteType(this)
                    if (ete != null && ete == EteType.Normal.value) {
                        dismissDialog()
                        val intent = Intent(this, NormalEteInputActivity::class.java)
                        verifyLauncher.launch(intent)
                        return@observe
                    }
                }
                phoneCountryVm.getDecryptKey(this)
            } else { //need authentication
                dismissDialog()
                // Forwards the crypt code, the dial code under "country", the phone number and
                // oldDevice; because re may be null here, oldDevice can be null too.
                Intent(this, SmsAuthActivity::class.java).let { intent ->
                    intent.putExtra("crypt", phoneCountryVm.countryCode)
                    intent.putExtra("country", phoneCountryVm.verifyCode)
                    intent.putExtra("phone", phoneCountryVm.phoneNumber)
                    intent.putExtra("oldDevice", re?.oldDevice)
                    passThroughLauncher.launch(intent)
                }
            }
        }
        // Every key outcome dismisses the loading dialog first. Success returns the key to the
        // caller. Failures are checked in order: network, limit, back-required, then a generic
        // error. A null result is handled like the generic error.
        phoneCountryVm.keyResult.observe(this) { kr ->
            dismissDialog()
            if (kr != null) {
                if (kr.isSuccess) {
                    val data = Intent()
                    data.putExtra("key", kr.key)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                } else {
                    if (kr.isNetworkError) showToastResource(R.string.network_error)
                    else if (kr.isLimitError) {
                        showToastResource(R.string.limit_error)
                        DialogHelper.showDecryptErrorDialog(this)
                    }
                    else if (kr.isBackRequired) {
                        // A back-required failure shows this toast; for the crypt15 Normal case it
                        // also reopens NormalEteInputActivity, otherwise the toast is all that
                        // happens.
                        showToastMessage(getString(R.string.ete_input_back_please))
                        if (phoneCountryVm.countryCode?.endsWith("crypt15") == true) {
                            val ete =  AppPrefs.getInstance().getEteType(this)
                            if (ete != null && ete == EteType.Normal.value) {
                                val intent = Intent(this, NormalEteInputActivity::class.java)
                                verifyLauncher.launch(intent)
                            }
                        }
                    } else {
                        showToastResource(R.string.get_key_error)
                        DialogHelper.showDecryptErrorDialog(this)
                    }
                }
            } else {
                showToastResource(R.string.get_key_error)
                DialogHelper.showDecryptErrorDialog(this)
            }
        }
        // Shows the dial code with a leading plus, so dialCode 44 becomes "+44"; onClick strips
        // the plus again to form verifyCode.
        chatViewModel.selectedCountry.observe(this) { country ->
            countryTv.text = "+" + country.dialCode
        }
    }

    /**
     * Shows a focusable wrap-content bubble below the anchor and then points its triangle at the
     * anchor's horizontal centre.
     */
    private fun showTipsPopup(anchor: View) {
        val popupView = layoutInflater.inflate(R.layout.popup_window_tips, null) as BubbleView
        val popupWindow = PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true)
        val rawPos = IntArray(2)
        anchor.getLocationOnScreen(rawPos)
        // The y offset is the anchor's bottom edge in screen coordinates.
        popupWindow.showAtLocation(anchor, Gravity.TOP or Gravity.CENTER, 0, rawPos[1] + anchor.height)
        // Posted so that the popup's screen position can be read after it has been placed.
        anchor.post {
            val anchorPos = IntArray(2)
            popupView.getLocationOnScreen(anchorPos)
            // Example: an anchor at x=300 with width 40 and the popup at x=100 give an offset of
            // 300-100+20 = 220.
            popupView.setTriangleOffset(rawPos[0] - anchorPos[0] + (anchor.width shr 1))
            // Numbering is prefixed to the layout's text at runtime.
            popupView.findViewById<TextView>(R.id.tips_text1).let { it.text = "1." + it.text }
            popupView.findViewById<TextView>(R.id.tips_text2).let { it.text = "2." + it.text }
        }
    }

    private fun showTwoStepDialog(code: String?, phone: String?) {
        // For this selected app value the notice is skipped and authentication starts at once,
        // without the network check.
        if (AppPrefs.getInstance().getSelectedApp(this) == MessengerApp.GBWhatsApp.value) {
            showLoading()
            // Both values are set by onClick just before it calls this method.
            if (null != phoneCountryVm.verifyCode && null != phoneCountryVm.phoneNumber) {
                phoneCountryVm.authByCode()
            }
            return
        }
        // Without a network, neither the notice nor authentication starts.
        if (!NetworkChecker.isNetworkAvailable(this)) {
            showToastResource(R.string.network_error)
            return
        }
        val dialogView = View.inflate(this, R.layout.dialog_two_step_notice, null)
        val dialog = BaseDialog.Builder(this).setView(dialogView).build()
        val numberTv: TextView? = dialogView.findViewById(R.id.tv_two_step_notice)
        // The number is formatted as +code-phone, so code 44 and phone 7700 give "+44-7700".
        val tip = getString(R.string.two_step_notice_text, "+$code-$phone", AppPrefs.getInstance().getSelectedApp(this))
        numberTv?.text = tip
        // Closing the notice is what starts authentication; its results arrive through the
        // observers in observeViewModel.
        dialogView.findViewById<TextView>(R.id.btn_two_step_close).setOnClickListener {
            dialog.dismiss()
            showLoading()
            if (null != phoneCountryVm.verifyCode && null != phoneCountryVm.phoneNumber) {
                phoneCountryVm.authByCode()
            }
        }
        dialogView.findViewById<TextView>(R.id.two_step_tips_how).setOnClickListener {
            startActivity(Intent(this, TwoStepGuideActivity::class.java))
        }
        dialog.showDialog()
        Analytics.logFunctionEvent(this, Platform.iOS, "Number_TwoStep", "")
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.chat_region -> {
                val dlg = RegionBottomDialog()
                dlg.show(supportFragmentManager, null)
            }
            R.id.phone_input_next -> {
                // The dial code is read back from the region label with the plus removed.
                phoneCountryVm.verifyCode = countryTv.text.toString().replace("+", "")
                phoneCountryVm.phoneNumber = phoneEt.text.toString()
                showTwoStepDialog(phoneCountryVm.verifyCode, phoneCountryVm.phoneNumber)  //WhatsApp two-step authentication
                Analytics.logFunctionEvent(this, Platform.iOS, "Number_Click", "")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.step_verify_text)
        // The layout has to be set before initViews looks up its views.
        setLayoutWithTitle(R.layout.act_auth_phone_input, true, title)
        initViews()
        Analytics.logFunctionEvent(this, Platform.iOS, "Number_View", "")
        // Observers are registered before the country list is read, so updates to selectedCountry
        // reach the region label.
        observeViewModel()
        chatViewModel.readCountryList(this)
    }

    override fun onPause() {
        super.onPause()
        // Removing the watcher here, paired with adding it in onResume, keeps exactly one
        // registration while the screen is visible.
        phoneEt.removeTextChangedListener(textWatcher)
    }

    override fun onResume() {
        super.onResume()
        phoneEt.addTextChangedListener(textWatcher)
    }
}
