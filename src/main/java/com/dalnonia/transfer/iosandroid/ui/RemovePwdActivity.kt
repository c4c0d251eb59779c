/*
 * Runs the screen where the user enters a password for removal, confirms it in a dialog, and
 * passes the trimmed text to the RemoveVM view model while a loading indicator shows. Results come
 * back through two observed streams: a remove result code, where only 0 counts as success and
 * opens the backup transfer screen, and a need-verify signal that opens a non-cancelable dialog
 * with a six-second countdown. The shared verified flag links them: the verify dialog clears it
 * and any later remove result sets it, so closing the dialog before a result arrives shows a "not
 * verified" toast.
 */
package com.dalnonia.transfer.iosandroid.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.connect.BaseConnectActivity
import com.dalnonia.transfer.iosandroid.vm.RemoveVM
import unnamed.LogReporter

class RemovePwdActivity : BaseConnectActivity(), View.OnClickListener {

    /**
     * The connection and USB callbacks from BaseConnectActivity all do nothing on this screen.
     */
    override fun onConnectRequested() {
    }

    override fun onConnectFailed(code: Int) {
    }

    override fun onConnectRefused() {
    }

    override fun onConnectSuccess(uuid: String, isTrustComputer: Boolean) {
    }

    override fun onDeviceReady() {
    }

    override fun onDeviceChanged(uuid1: String, uuid2: String, isTrustComputer: Boolean) {
    }

    override fun onUsbAttached() {
    }

    override fun onUsbDetached(name: String) {
    }

    override fun onBackAction() {
        onBackPressed()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_show_pwd -> {
                onTogglePwd()
            }
            R.id.btn_remove_next -> {
                showConfirmDialog()
            }
            R.id.tv_forgot_pwd -> {
                // Finishing after the launch removes this screen from the back stack, so going
                // back from the forgot-password screen does not return here.
                launchActivity(ForgotPwdActivity::class.java)
                finish()
            }
        }
    }

    private lateinit var etPwd: EditText
    private lateinit var ivEye: ImageView
    private lateinit var btnNext: Button
    private lateinit var removeVM: RemoveVM
    private lateinit var llErr: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutWithTitle(R.layout.activity_remove_pwd, true, getString(R.string.remove_pwd_title))
        initViews()
        initViewModel()
    }

    private fun initViewModel() {
        removeVM = ViewModelProvider(this)[RemoveVM::class.java]
        removeVM.getRemoveResult().observe(this, Observer {
            // Any result, success or failure, marks verification done and closes both the loading
            // indicator and an open verify dialog, whose dismiss listener also cancels its
            // countdown.
            verified = true
            dismissDialog()
            dialog4?.dismiss()
            // Null or any nonzero code is a failure, for example a code of 1 logs "remove pwd
            // fail:1;" and shows the error row.
            if (it == null || it != 0) {
                LogReporter.submitIosAndroidLog("remove pwd fail:$it;")
                showToastMessage(getString(R.string.pwd_error))
                llErr.visibility = View.VISIBLE
            } else {
                LogReporter.submitIosAndroidLog("remove pwd success;")
                // INVISIBLE rather than GONE keeps the error row's space in the layout.
                llErr.visibility = View.INVISIBLE
                showToastMessage(getString(R.string.pwd_correct))
                launchActivity(TransferiOSBackupActivity::class.java)
            }
        })
        removeVM.getNeedVerify().observe(this, Observer {
            dismissDialog()
            //弹框提示
            showVerifyDialog()
            LogReporter.submitIosAndroidLog("need ios device pwd to verify;")
        })
    }

    private fun initViews() {
        ivEye = findViewById(R.id.iv_show_pwd)
        ivEye.setOnClickListener(this)
        etPwd = findViewById(R.id.et_pwd)
        // Locales whose language code starts with "ar" right-align the password text.
        val language = etPwd.resources.configuration.locale.language
        if (language.startsWith("ar")) {
            etPwd.gravity = Gravity.RIGHT
        }
        etPwd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Next is enabled only while the field holds at least one character.
                btnNext.isEnabled = s.toString().isNotEmpty()
            }

        })
        btnNext = findViewById(R.id.btn_remove_next)
        btnNext.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_forgot_pwd).setOnClickListener(this)
        llErr = findViewById(R.id.ll_pwd_err)
    }

    /**
     * Cleared when the verify dialog opens and set when any remove result arrives.
     */
    private var verified = false
    /**
     * Kept as a field so the result observer can close the verify dialog it did not create.
     */
    private var dialog4: BaseDialog? = null
    private fun showVerifyDialog() {
        verified = false
        val view = View.inflate(this, R.layout.dialog_remove_pwd_tips, null)
        val btn: Button = view.findViewById(R.id.btn_remove_verify)
        val timer = VerifyTimer(btn, this)
        // The dismiss listener stops the countdown however the dialog closes, so the timer never
        // touches a closed dialog's button.
        dialog4 = BaseDialog.Builder(this).setView(view).setOnDismissListener {
            timer.cancel()
        }.build()
        dialog4?.setCancelable(false)
        btn.setOnClickListener {
            // Closes the dialog and, when no remove result has arrived since it opened, warns that
            // verification has not happened.
            dialog4?.dismiss()
            if (!verified) {
                showToastMessage(getString(R.string.not_verify))
            }
        }
        dialog4?.showDialog()
        timer.start()
    }

    private fun showConfirmDialog() {
        val view = View.inflate(this, R.layout.dialog_remove_confirm, null)
        val aDialog = BaseDialog.Builder(this).setView(view).build()
        val btnCancel = view.findViewById<TextView>(R.id.btn_remove_cancel)
        val btnOk = view.findViewById<TextView>(R.id.btn_remove_ok)
        btnCancel.setOnClickListener {
            aDialog.dismiss()
        }
        btnOk.setOnClickListener {
            aDialog.dismiss()
            LogReporter.submitIosAndroidLog("remove pwd;")
            // The password is trimmed before sending, and the loading indicator stays until one of
            // the two observers dismisses it.
            val pwd = etPwd.text.toString().trim()
            removeVM.removePwd(pwd)
            showLoadingWithText(getString(R.string.checking_pwd))
        }
        aDialog.setCancelable(false)
        aDialog.showDialog()
    }

    private fun onTogglePwd() {
        // The cursor position is saved here and restored after the input type change, keeping the
        // caret where the user left it.
        val index = etPwd.selectionStart
        // Any type other than plain hidden password is treated as visible and switched to hidden;
        // the hidden type gets the visible-password variation added.
        if (etPwd.inputType != (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            etPwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            ivEye.setImageResource(R.mipmap.icon_hide_pwd)
        } else {
            etPwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            ivEye.setImageResource(R.mipmap.icon_show_pwd)
        }
        etPwd.setSelection(index)
    }

    /**
     * Counts down 6000 ms in 1000 ms ticks on the verify button, then turns the button white and
     * enables it.
     */
    class VerifyTimer(private val button: Button, private val activity: RemovePwdActivity) :
        CountDownTimer(6000, 1000) {
        override fun onTick(millis: Long) {
            // Integer division shows whole seconds left, so a tick at 5999 ms reads 5.
            button.text = activity.getString(R.string.verify_count_time, millis / 1000)

        }

        override fun onFinish() {
            button.text = activity.getString(R.string.verify_finish)
            button.setTextColor(activity.resources.getColor(R.color.white))
            button.isEnabled = true
        }
    }
}
