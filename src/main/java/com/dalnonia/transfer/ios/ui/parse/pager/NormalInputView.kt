package com.dalnonia.transfer.ios.ui.parse.pager

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnonia.transfer.R

/**
 * Entry of the end-to-end backup's password: the field, a show/hide toggle and the start button,
 * which is enabled once something is typed and hands the password to the listener.
 */
class NormalInputView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val passwordEt: EditText
    private val toggleIv: ImageView
    private val startBtn: TextView
    private var shown = false
    private var listener: OnNormalParseListener? = null

    init {
        val root = View.inflate(context, R.layout.view_normal_key_input, this)
        passwordEt = root.findViewById(R.id.normal_key_input_et)
        toggleIv = root.findViewById(R.id.normal_key_show_iv)
        startBtn = root.findViewById(R.id.normal_key_start_btn)
        startBtn.isEnabled = false
        passwordEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                startBtn.isEnabled = !s.isNullOrEmpty()
            }
        })
        toggleIv.setOnClickListener {
            shown = !shown
            passwordEt.transformationMethod = if (shown) HideReturnsTransformationMethod.getInstance()
            else PasswordTransformationMethod.getInstance()
            toggleIv.setImageResource(if (shown) R.mipmap.icon_show_pwd else R.mipmap.icon_hide_pwd)
            passwordEt.setSelection(passwordEt.text.length)
        }
        startBtn.setOnClickListener {
            listener?.onNormalParse(passwordEt.text.toString())
        }
    }

    fun setOnNormalParseListener(listener: OnNormalParseListener?) {
        this.listener = listener
    }

    fun interface OnNormalParseListener {
        fun onNormalParse(pass: String)
    }
}
