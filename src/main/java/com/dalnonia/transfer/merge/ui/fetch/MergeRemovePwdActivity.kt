/*
 * Lets the user submit the device password so MergeRemoveVM can remove it, and reacts to the
 * result. The Next button is enabled only while the field has text. Tapping it opens a confirm
 * dialog whose OK sends the trimmed password to the view model and shows a loading state. A
 * removeResult closes any loading or tips dialog, then either moves on to MergeFetchiOSActivity on
 * code 0 or shows the error row. A verifyRequest instead opens a tips dialog with a six-second
 * countdown button, and the verified flag tells that button whether a result arrived while it was
 * open.
 */
package com.dalnonia.transfer.merge.ui.fetch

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
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.connect.BaseConnectActivity
import com.dalnonia.transfer.merge.vm.MergeRemoveVM
import unnamed.LogReporter

class MergeRemovePwdActivity : BaseConnectActivity(), View.OnClickListener {

    private lateinit var etPwd: EditText
    private lateinit var ivEye: ImageView
    private lateinit var btnNext: Button
    private lateinit var llErr: LinearLayout

    private lateinit var removeVM: MergeRemoveVM
    /**
     * False while the tips dialog waits for a result; removeResult sets it true, so a later tap on
     * the tips button skips the not_verify toast.
     */
    private var verified = false

    /**
     * Counts down six seconds in one-second ticks on the given button, then shows verify_finish in
     * white and sets the button enabled.
     */
    inner class CountdownButtonTimer(
        private val button: Button,
        private val activity: MergeRemovePwdActivity
    ) : CountDownTimer(6000, 1000) {
        override fun onFinish() {
            button.text = activity.getString(R.string.verify_finish)
            button.setTextColor(activity.resources.getColor(R.color.white))
            button.isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division floors the remaining time, so 5400 ms left shows as 5.
            button.text = activity.getString(R.string.verify_count_time, (millisUntilFinished / 1000))
        }
    }

    /**
     * Kept so a removeResult can close the dialog opened by a verifyRequest; showVerifyDialog
     * replaces it on each call.
     */
    private var tipsDialog: BaseDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.remove_pwd_title)
        setLayoutWithTitle(R.layout.act_merge_remove_pwd, true, title)

        initViews()
        observeViewModel()
    }

    private fun observeViewModel() {
        removeVM = ViewModelProvider(this).get(MergeRemoveVM::class.java)
        removeVM.removeResult().observe(this) {
            verified = true
            dismissDialog()

            tipsDialog?.dismiss()

            // Code 0 yields View.INVISIBLE (4) for the error row and any other code yields
            // View.VISIBLE (0), so the row shows only after a failure.
            val codeDismiss = if (it == 0) {
                LogReporter.instance.submitMergeLog("remove pwd success;")
                showToastMessage(getString(R.string.pwd_correct))

                launchActivity(MergeFetchiOSActivity::class.java)
                finish()
                4
            } else {
                LogReporter.instance.submitMergeLog("remove pwd fail:$it;")
                showToastMessage(getString(R.string.pwd_error))
                0
            }
            llErr.visibility = codeDismiss
        }

        // Raised when the device must confirm with its own password; the loading dialog is swapped
        // for the tips dialog.
        removeVM.verifyRequest().observe(this) {
            dismissDialog()

            showVerifyDialog()
            LogReporter.instance.submitMergeLog("need ios device pwd to verify;")
        }
    }

    private fun initViews() {
        ivEye = findViewById<ImageView>(R.id.merge_iv_show_pwd).apply {
            setOnClickListener(this@MergeRemovePwdActivity)
        }

        etPwd = findViewById(R.id.merge_et_pwd)
        // Right-align the input for Arabic locales
        val isArabic = etPwd.resources.configuration.locale.language
            .startsWith("ar")
        if (isArabic) etPwd.gravity = Gravity.RIGHT

        // The watcher reads btnNext, which is assigned below; this works because the callback runs
        // only on later edits, so setting text before that assignment would touch an uninitialised
        // lateinit.
        etPwd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Text made only of spaces enables Next, but the password is trimmed on submit and
                // so is sent empty.
                btnNext.isEnabled = s.toString().isNotEmpty()
            }
        })

        btnNext = findViewById<Button>(R.id.merge_btn_remove_next).apply {
            setOnClickListener(this@MergeRemovePwdActivity)
        }
        findViewById<TextView>(R.id.merge_tv_forgot_pwd).setOnClickListener(this)
        llErr = findViewById(R.id.merge_ll_pwd_err)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.merge_iv_show_pwd -> togglePwdVisibility()
            R.id.merge_btn_remove_next -> showRemoveConfirmDialog()
            R.id.merge_tv_forgot_pwd -> {
                launchActivity(MergeForgotPwdActivity::class.java)
                finish()
            }
        }
    }

    /**
     * The dialog is not cancelable, so the user must choose Cancel or OK, and only OK sends the
     * password.
     */
    private fun showRemoveConfirmDialog() {
        val view = View.inflate(this, R.layout.dialog_remove_confirm, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()

        val btnCancelNoExited: TextView = view.findViewById(R.id.btn_remove_cancel)
        btnCancelNoExited.setOnClickListener {
            dialog.dismiss()
        }

        val btnOkExited: TextView = view.findViewById(R.id.btn_remove_ok)
        btnOkExited.setOnClickListener {
            dialog.dismiss()
            LogReporter.instance.submitMergeLog("remove pwd;")

            val pwd = etPwd.text.toString().trim()
            removeVM.removePwd(pwd)
            // Loading stays up until a removeResult or verifyRequest emission calls dismissDialog.
            showLoadingWithText(getString(R.string.checking_pwd))
        }

        dialog.setCancelable(false)
        dialog.showDialog()
    }

    /**
     * Any input type other than plain password switches to hidden; plain password switches to
     * visible, and the eye icon is updated to match.
     */
    private fun togglePwdVisibility() {
        val selection = etPwd.selectionStart
        if (etPwd.inputType != (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            etPwd.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
            ivEye.setImageResource(R.mipmap.icon_hide_pwd)
        } else {
            etPwd.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            ivEye.setImageResource(R.mipmap.icon_show_pwd)
        }
        // Changing inputType can move the cursor, so the position saved before the switch is put
        // back.
        etPwd.setSelection(selection)
    }

    override fun onBackAction() {
        onBackPressed()
    }

    /**
     * This screen takes no action on any USB or connection callback from BaseConnectActivity.
     */
    override fun onUsbAttached() {}

    override fun onUsbDetached(name: String) {}

    override fun onConnectRequested() {}

    override fun onDeviceReady() {}

    override fun onDeviceChanged(uuid1: String, uuid2: String, connected: Boolean) {}

    override fun onConnectSuccess(uuid: String, isCharging: Boolean) {}

    override fun onConnectFailed(errorCode: Int) {}

    override fun onConnectRefused() {}

    /**
     * Builds a fresh non-cancelable dialog and timer on each call; dismissing the dialog from any
     * path cancels its timer, so a stale countdown never updates a closed dialog.
     */
    private fun showVerifyDialog() {
        verified = false
        val view = View.inflate(this, R.layout.dialog_remove_pwd_tips, null)
        val btnVerify: Button = view.findViewById(R.id.btn_remove_verify)

        val timer = CountdownButtonTimer(btnVerify, this)

        tipsDialog = BaseDialog.Builder(this)
            .setView(view).setOnDismissListener {
                timer.cancel()
            }.build()
        tipsDialog?.setCancelable(false)

        btnVerify.setOnClickListener {
            tipsDialog?.dismiss()

            if (!verified) showToastMessage(getString(R.string.not_verify))
        }

        tipsDialog?.showDialog()
        timer.start()
    }
}
