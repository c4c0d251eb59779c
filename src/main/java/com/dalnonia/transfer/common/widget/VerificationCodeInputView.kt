package com.dalnonia.transfer.common.widget

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import com.dalnonia.transfer.R

/**
 * A field for a verification code of a fixed length (attribute vciv_codeLength, 6 unless set;
 * digits only unless vciv_numberOnly is false). The listener hears when the code is complete and
 * when a typed edit leaves it incomplete.
 */
open class VerificationCodeInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val codeLength: Int
    private val editText: EditText = EditText(context)
    private var listener: InputListener? = null
    private var clearing = false

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.VerificationCodeInputView)
        codeLength = typedArray.getInt(R.styleable.VerificationCodeInputView_vciv_codeLength, 6)
        val numberOnly = typedArray.getBoolean(R.styleable.VerificationCodeInputView_vciv_numberOnly, true)
        typedArray.recycle()

        editText.filters = arrayOf(InputFilter.LengthFilter(codeLength))
        editText.inputType = if (numberOnly) InputType.TYPE_CLASS_NUMBER else
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        editText.gravity = Gravity.CENTER
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        editText.letterSpacing = 0.5f
        editText.isSingleLine = true
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (clearing) return
                val code = s?.toString() ?: ""
                if (code.length == codeLength) {
                    listener?.onInputCompleted(code)
                } else {
                    listener?.onInputCleared()
                }
            }
        })
    }

    fun setOnInputListener(listener: InputListener?) {
        this.listener = listener
    }

    /** Empties the field without telling the listener. */
    fun clearInput() {
        clearing = true
        editText.setText("")
        clearing = false
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        editText.isEnabled = enabled
    }

    /**
     * The screens implement this under three sets of names; each name falls through to the next,
     * so whichever a screen overrides is the one that runs.
     */
    interface InputListener {
        fun onInputCompleted(content: String) = onInputComplete(content)
        fun onInputComplete(content: String?) = onComplete(content)
        fun onComplete(content: String?) {}

        fun onInputCleared() = onInput()
        fun onInput() {}
    }
}

/** The code field the captcha dialogs enable and disable while a check is in flight. */
class VerificationCodeInputViewEnable @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : VerificationCodeInputView(context, attrs) {
    fun clearCode() = clearInput()
}
