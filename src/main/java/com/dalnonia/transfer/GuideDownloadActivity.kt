/*
 * Lets the user send an email address through GuideVM and shows the website domain. The send click
 * trims and validates the email, hides the keyboard, shows loading and calls submitEmail. The
 * LiveData observer set up in bindViewModel hides loading, then closes the screen on a successful
 * result or shows a failure toast.
 */
package com.dalnonia.transfer

import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.vm.GuideVM
import unnamed.EmailValidator
import unnamed.UrlConfig

class GuideDownloadActivity : BaseActivity() {

    lateinit var guideVM: GuideVM
    lateinit var emailEt: EditText

    /**
     * Clears the window's soft-input state and also hides the keyboard attached to emailEt's
     * window token.
     */
    fun hideKeyboard() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val imm: InputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(emailEt.windowToken, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        findViewById<ImageButton>(R.id.guide_back).setOnClickListener {
            onBackPressed()
        }
        emailEt = findViewById(R.id.et_guide_email)
        findViewById<TextView>(R.id.tv_guide_domain).text =
            UrlConfig.websiteUrl(this)
        findViewById<Button>(R.id.btn_guide_send).setOnClickListener {
            val email: String = emailEt.text.toString().trim()
            if (!EmailValidator.isValid(email)) {
                showToast(R.string.recover_way1_input_email)
                return@setOnClickListener
            }
            hideKeyboard()
            showLoading()
            guideVM.submitEmail(email)
        }
        // guideVM is lateinit and assigned here; the click handler reads it only when tapped,
        // which is after onCreate has returned.
        bindViewModel()
    }

    fun bindViewModel() {
        guideVM = ViewModelProvider(this).get(GuideVM::class.java)
        guideVM.getResultLiveData().observe(this) {
            hideLoading()
            if (it != null && it.isSuccess()) {
                showToast(R.string.success_text)
                finish()
            } else {
                showToast(R.string.failed_text)
            }
        }
    }

}
