/*
 * Shows an image captcha in a bottom dialog and forwards the user's answer to SmsiOSVM, which is
 * shared with the host activity. onViewCreated binds the views, then wires listeners, then starts
 * observing. Retry requests a new image, and a completed code triggers verification. Each request
 * disables the inputs until the matching LiveData observer re-enables them and shows an image or a
 * message. A successful verification dismisses the dialog.
 */
package com.dalnonia.transfer.iosandroid.ui.dialog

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
import com.dalnonia.transfer.iosandroid.vm.SmsiOSVM
import com.dalnonia.transfer.status.dialog.AbstractBottomDialog
import unnamed.Analytics
import unnamed.PlatformType

class CaptchaDialogIOS : AbstractBottomDialog(), VerificationCodeInputView.InputListener {

    /**
     * Scoped to requireActivity(), so the activity and its other fragments get the same instance;
     * lazy defers lookup until first use after attach.
     */
    private val viewModel by lazy { ViewModelProvider(requireActivity()).get(SmsiOSVM::class.java) }

    /**
     * These lateinit views are assigned in onViewCreated; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var inputView: VerificationCodeInputViewEnable
    private lateinit var imageView: ImageView
    private lateinit var retry: ImageView
    private lateinit var tips: TextView
    private lateinit var close: ImageView

    /**
     * Both controls stay disabled until the captcha observer re-enables them on any result.
     */
    private fun onRetryClick(view: View) {
        retry.isEnabled = false
        inputView.isEnabled = false
        viewModel.requestCaptcha()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun setupListeners() {
        inputView.setOnInputListener(this)
        retry.setOnClickListener { onRetryClick(it) }
        close.setOnClickListener { onCloseClick(it) }
    }

    private fun observeViewModel() {
        // Observing with viewLifecycleOwner removes the observer when the dialog's view is
        // destroyed; a null result is shown as a network error.
        viewModel.getCaptchaLiveData().observe(viewLifecycleOwner) {
            retry.isEnabled = true
            inputView.isEnabled = true
            if (it == null) {
                tips.text = getString(R.string.network_error_short)
            } else if (it.isCaptchaTooMany()) {
                tips.text = getString(R.string.captcha_too_many)
            } else {
                // the captcha image arrives Base64-encoded
                val bytes = Base64.decode(it.getImageData(), 0)
                // Flag 0 in the decode call above is Base64.DEFAULT; the decoded bytes replace the
                // current image and any old tip is cleared.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                imageView.setImageBitmap(bitmap)
                tips.text = ""
            }
        }

        // Retry is re-enabled for every result, but the input only in the null, mismatch and
        // too-many branches; if no branch matches, the input stays disabled.
        viewModel.getVerifyLiveData().observe(viewLifecycleOwner) {
            retry.isEnabled = true
            if (it == null) {
                Analytics.logFunctionEvent(context,PlatformType.iOSA,"PicNumber_Result","Fail")
                inputView.clearCode()
                inputView.isEnabled = true
                tips.text = getString(R.string.network_error_short)
            } else if (it.isSuccess()) {
                Analytics.logFunctionEvent(context,PlatformType.iOSA,"PicNumber_Result","Success")
                dismiss()
            } else if (it.isCodeMismatch()) {
                Analytics.logFunctionEvent(context,PlatformType.iOSA,"PicNumber_Result","Wrong")
                // A wrong answer comes with a fresh captcha image, which replaces the old one
                // before the code is cleared.
                val bytes = Base64.decode(it.getImageData(), 0)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                imageView.setImageBitmap(bitmap)
                inputView.clearCode()
                inputView.isEnabled = true
                tips.text = getString(R.string.captcha_verify_code_mismatch)
            } else if (it.isVerifyTooMany()) {
                Analytics.logFunctionEvent(context,PlatformType.iOSA,"PicNumber_Result","Fail")
                // After too many attempts the image is removed, leaving only retry to fetch a new
                // one.
                imageView.setImageDrawable(null)
                inputView.clearCode()
                inputView.isEnabled = true
                tips.text = getString(R.string.captcha_verify_too_many)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_captcha, container, false)
    }

    // the full code has been entered: lock the inputs and verify it
    override fun onComplete(code: String?) {
        retry.isEnabled = false
        inputView.isEnabled = false
        viewModel.verifyCaptcha(code)
    }

    /**
     * Any keystroke clears the previous error or status tip.
     */
    override fun onInput() {
        tips.text = ""
    }
    /**
     * Runs on every dismissal, including the dismiss() after a successful verification, so
     * PicNumber_Close follows PicNumber_Result "Success".
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        Analytics.logFunctionEvent(context,PlatformType.iOSA,"PicNumber_Close","")
    }

    /**
     * Views must be bound before setupListeners and observeViewModel, since LiveData may deliver
     * its last value as soon as observation starts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Analytics.logFunctionEvent(context,PlatformType.iOSA,"PicNumber_View","")
        inputView = view.findViewById(R.id.captcha_code)
        imageView = view.findViewById(R.id.captcha_image)
        retry = view.findViewById(R.id.captcha_retry)
        tips = view.findViewById(R.id.captcha_tips)
        close = view.findViewById(R.id.captcha_close)
        setupListeners()
        observeViewModel()
    }

}
