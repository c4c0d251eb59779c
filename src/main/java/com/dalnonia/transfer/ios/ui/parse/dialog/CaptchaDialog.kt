/*
 * Shows a bottom dialog where the user reads a captcha image and types its code, passing each
 * request to a view model scoped to the host activity and reacting to its observed results.
 * Tapping retry calls loadCheckCaptcha, and completing the input calls sendCheckCaptcha. Both
 * disable the retry button and the input until a result arrives. Images come as Base64 strings and
 * are decoded into bitmaps. The dialog closes when the user taps close or when a check succeeds,
 * and analytics events record when it is shown, when it is closed and each handled check outcome.
 */
package com.dalnonia.transfer.ios.ui.parse.dialog

import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.widget.VerificationCodeInputView
import com.dalnonia.transfer.common.widget.VerificationCodeInputViewEnable
import com.dalnonia.transfer.ios.vm.SmsAuthVM
import com.dalnonia.transfer.status.dialog.AbstractBottomDialog
import unnamed.Analytics
import unnamed.Platform

class CaptchaDialog : AbstractBottomDialog(), VerificationCodeInputView.InputListener {

    // Shared with the hosting activity
    private val viewModel: SmsAuthVM by lazy {
        ViewModelProvider(requireActivity()).get(SmsAuthVM::class.java)
    }

    /**
     * All five views are assigned in onViewCreated, so any use before that point throws for an
     * uninitialized property.
     */
    private lateinit var inputView: VerificationCodeInputViewEnable
    private lateinit var imageView: ImageView
    private lateinit var retry: ImageView
    private lateinit var tips: TextView
    private lateinit var close: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_captcha, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Analytics.logFunctionEvent(context, Platform.iOS, "PicNumber_View", "")

        inputView = view.findViewById(R.id.captcha_code)
        imageView = view.findViewById(R.id.captcha_image)
        retry = view.findViewById(R.id.captcha_retry)
        tips = view.findViewById(R.id.captcha_tips)
        close = view.findViewById(R.id.captcha_close)

        setupListeners()
        observeViewModel()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        Analytics.logFunctionEvent(context, Platform.iOS, "PicNumber_Close", "")
    }

    private fun setupListeners() {
        inputView.setOnInputListener(this)
        retry.setOnClickListener { onRetryClicked(it) }
        close.setOnClickListener { onCloseClicked(it) }
    }

    /**
     * Disabling both controls before the request stops a second retry or a code submission from
     * overlapping it; the captchaCheckResult observer turns them back on whatever the outcome.
     */
    private fun onRetryClicked(view: View) {
        retry.isEnabled = false
        inputView.setEnabled(false)
        viewModel.loadCheckCaptcha()
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun observeViewModel() {
        // Tied to viewLifecycleOwner, so updates stop once the dialog's view is destroyed. A null
        // result shows a network error, and the too-many-requests case keeps the current image and
        // only changes the tip text.
        viewModel.captchaCheckResult.observe(viewLifecycleOwner) { result ->
            retry.isEnabled = true
            inputView.setEnabled(true)
            if (result == null) {
                tips.text = getString(R.string.network_error_short)
            } else if (result.isTooManyRequests()) {
                tips.text = getString(R.string.captcha_too_many)
            } else {
                val imageBytes = Base64.decode(result.captchaImage(), Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                imageView.setImageBitmap(bitmap)
                tips.text = ""
            }
        }
        // Retry is re-enabled for every result, but the input is only re-enabled in the null,
        // mismatch and too-many branches; any other non-success outcome leaves it disabled.
        viewModel.captchaSendResult.observe(viewLifecycleOwner) { result ->
            retry.isEnabled = true
            if (result == null) {
                Analytics.logFunctionEvent(context, Platform.iOS, "PicNumber_Result", "Fail")
                inputView.clearInput()
                inputView.setEnabled(true)
                tips.text = getString(R.string.network_error_short)
            } else if (result.isSuccess()) {
                Analytics.logFunctionEvent(context, Platform.iOS, "PicNumber_Result", "Success")
                dismiss()
            } else if (result.isCodeMismatch()) {
                Analytics.logFunctionEvent(context, Platform.iOS, "PicNumber_Result", "Wrong")
                // On a wrong code the response carries a fresh image, which replaces the old one
                // so the user can try again without pressing retry.
                val imageBytes = Base64.decode(result.captchaImage(), Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                imageView.setImageBitmap(bitmap)
                inputView.clearInput()
                inputView.setEnabled(true)
                tips.text = getString(R.string.captcha_verify_code_mismatch)
            } else if (result.isVerifyTooMany()) {
                Analytics.logFunctionEvent(context, Platform.iOS, "PicNumber_Result", "Fail")
                // The image is removed here, so the user has to press retry to load a new one.
                imageView.setImageDrawable(null)
                inputView.clearInput()
                inputView.setEnabled(true)
                tips.text = getString(R.string.captcha_verify_too_many)
            }
        }
    }

    /**
     * Called once the code input is full; both controls stay off until captchaSendResult answers.
     */
    override fun onInputCompleted(content: String) {
        retry.isEnabled = false
        inputView.setEnabled(false)
        viewModel.sendCheckCaptcha(content)
    }

    /**
     * Clearing the input also clears any earlier error tip, such as the mismatch message.
     */
    override fun onInputCleared() {
        tips.text = ""
    }
}
