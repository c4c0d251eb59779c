/*
 * Asks for an email address and has GuideVM send guide material to it, showing the domain from
 * AppInfoProvider on screen. A click trims and validates the address, hides the keyboard, shows a
 * loading dialog and calls sendEmail. The LiveData observer dismisses the dialog and either
 * reports failure or shows success and closes the screen.
 */
package com.dalnonia.transfer.mine

import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.mine.vm.GuideVM
import unnamed.AppInfoProvider
import unnamed.EmailChecker
import unnamed.StringUtils

class GuideDownloadActivity : BaseActivity() {
    lateinit var guideViewModel: GuideVM
    lateinit var emailField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        findViewById<ImageButton>(R.id.guide_back).setOnClickListener { onBackPressed() }
        emailField = findViewById(R.id.et_guide_email)
        findViewById<TextView>(R.id.tv_guide_domain).text = AppInfoProvider.getDomain(this)
        findViewById<Button>(R.id.btn_guide_send).setOnClickListener {
            // The address is trimmed before validation, so surrounding spaces do not cause a
            // rejection.
            val email = StringUtils.trimText(emailField.text.toString()).toString()
            if (EmailChecker.isValidEmail(email)) {
                hideKeyboard()
                showLoading()
                guideViewModel.sendEmail(email)
            } else {
                showToastResource(R.string.recover_way1_input_email)
            }

        }
        // This call is what sets guideViewModel, so it must stay in onCreate; a click before it
        // runs would hit an uninitialized lateinit field.
        observeGuideResult()
    }

    fun hideKeyboard() {
        // The window's soft input state is set to hidden and the keyboard is dismissed through the
        // email field's window token.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(emailField.windowToken, 0)
    }

    fun observeGuideResult() {
        val vm = ViewModelProvider(this).get(GuideVM::class.java)
        guideViewModel = vm
        vm.resultLiveData.observe(this) { responseData ->
            dismissDialog()
            // A null result counts as failure and keeps the screen open for another try; only
            // success finishes it.
            if (responseData?.isSuccess() != true) {
                showToastResource(R.string.failed_text)
            } else {
                showToastResource(R.string.success_text)
                finish()
            }
        }
    }
}
