/*
 * A compound view that holds sixteen text fields, laid out as four rows of four, whose contents
 * are joined into one key string. The constructor inflates the layout and binds the two buttons.
 * It then uses AppConfig's isIdHub flag to pick which button is visible and whether the title
 * carries a clickable help span. A watcher on every field recomputes the joined key after each
 * edit and switches button state at exactly 64 characters. Clicks and the help span reach the
 * outside only through the listener set with setOnBitKeyClickListener, and each call is null-safe,
 * so with no listener set they do nothing.
 */
package com.dalnonia.transfer.ios.ui.parse.pager

import android.content.Context
import android.graphics.Bitmap
import android.text.Editable
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnonia.transfer.R
import unnamed.AppConfig
import unnamed.SpanTextHelper

class BitKeyInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet?)
    : LinearLayout(context, attrs) {
    /**
     * The order of insertion fixes both the order of segments in the joined key and the position
     * that fillKeys writes to.
     */
    private val keyInputs: MutableList<EditText> = ArrayList()
    private lateinit var startParseButton:TextView
    private lateinit var recognizeButton:TextView

    private lateinit var cropImageView: ImageView
    private lateinit var compareTextView: TextView


    private var listener: KeyInputListener? = null

    init {
        val root = View.inflate(context, R.layout.view_bit_ket_input, this)

        startParseButton = root.findViewById<TextView>(R.id.bit_key_start_parse_btn)
        startParseButton.setOnClickListener(this::onStartParseClick)

        recognizeButton = root.findViewById<TextView>(R.id.bit_key_start_recognize_btn)
        recognizeButton.setOnClickListener(this::onRecognizeClick)

        val binKeyInputTitle = root.findViewById<TextView>(R.id.bit_key_input_title_tv)
        val bitKeyInputTitleText = context.getString(R.string.ete_bit_input_title_text)
        val isIdHub = AppConfig.getInstance().isIdHub()
        // Only one of the two buttons is ever visible. The start-parse button appears with a
        // linked title; otherwise the recognize button appears with a plain title.
        if(isIdHub){
            val bitKeyInputTitleSpanText = context.getString(R.string.ete_bit_input_title_span_text)

            val clickableSpan = object :ClickableSpan(){
                override fun onClick(widget: View) {
                   // Tapping the span inside the title text forwards to the listener, and does
                   // nothing if none is set.
                   listener?.onHelpClick()
                }
            }
            SpanTextHelper.setClickableText(context,
                bitKeyInputTitleText, arrayOf(bitKeyInputTitleSpanText), arrayOf(clickableSpan),
                binKeyInputTitle)
            startParseButton.visibility = View.VISIBLE
            recognizeButton.visibility = View.GONE
        }else{
            binKeyInputTitle.setText(bitKeyInputTitleText)
            startParseButton.visibility = View.GONE
            recognizeButton.visibility = View.VISIBLE
        }

        cropImageView = root.findViewById<ImageView>(R.id.iv_crop)
        compareTextView = root.findViewById<TextView>(R.id.tv_compare)

        keyInputs.add(root.findViewById(R.id.bit_input_et_1_1))
        keyInputs.add(root.findViewById(R.id.bit_input_et_1_2))
        keyInputs.add(root.findViewById(R.id.bit_input_et_1_3))
        keyInputs.add(root.findViewById(R.id.bit_input_et_1_4))

        keyInputs.add(root.findViewById(R.id.bit_input_et_2_1))
        keyInputs.add(root.findViewById(R.id.bit_input_et_2_2))
        keyInputs.add(root.findViewById(R.id.bit_input_et_2_3))
        keyInputs.add(root.findViewById(R.id.bit_input_et_2_4))

        keyInputs.add(root.findViewById(R.id.bit_input_et_3_1))
        keyInputs.add(root.findViewById(R.id.bit_input_et_3_2))
        keyInputs.add(root.findViewById(R.id.bit_input_et_3_3))
        keyInputs.add(root.findViewById(R.id.bit_input_et_3_4))

        keyInputs.add(root.findViewById(R.id.bit_input_et_4_1))
        keyInputs.add(root.findViewById(R.id.bit_input_et_4_2))
        keyInputs.add(root.findViewById(R.id.bit_input_et_4_3))
        keyInputs.add(root.findViewById(R.id.bit_input_et_4_4))

        // Each field gets its own watcher, so an edit in any field re-checks the length of the
        // whole key.
        for (el in 0 until keyInputs.size) {
            keyInputs[el].addTextChangedListener(KeyLengthWatcher(el))
        }
    }

    // Joins all input fields, dropping whitespace
    private fun getKey(): String {
        val key = StringBuffer()
        for (editText in keyInputs) {
            // Whitespace is removed inside the text as well as at the ends. For example, " ab c "
            // contributes "abc".
            val input = editText.text.toString().trim().replace("\\s".toRegex(), "")
            key.append(input)
        }
        return key.toString()
    }

    /**
     * Fields are filled by position. Entries beyond the sixteenth are ignored, and a shorter list
     * leaves the remaining fields untouched. Each setText fires that field's watcher, so button
     * state follows the filled text.
     */
    fun fillKeys(keyList: List<String>) {
        for (idx in 0 until keyInputs.size) {
            if (idx < keyList.size) {
               keyInputs.get(idx).setText(keyList.get(idx))
            }
        }
    }

    fun setCropBitmap(bitmap: Bitmap) {
        cropImageView.setImageBitmap(bitmap)
        compareTextView.setText(context.getString(R.string.ete_compare_result))
    }

    private fun onStartParseClick(v: View) {
        val key = getKey()
        // No length check is made here; the watcher disables this button whenever an edit leaves
        // the key at any length other than 64.
        listener?.onKeySubmitted(key)
    }


    fun setOnBitKeyClickListener(listener: KeyInputListener?) {
        this.listener = listener
    }

    private fun onRecognizeClick(v: View) {
        val key = getKey()
        // For example, a 63-character key is not submitted and triggers the help callback instead.
        if (key.length == 64) {
            listener?.onKeySubmitted(key)
        }else{
            listener?.onHelpClick()
        }

    }

    interface KeyInputListener {
        fun onKeySubmitted(key: String)
        fun onHelpClick()
    }

    inner class KeyLengthWatcher(val index: Int) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // The 64 is counted after whitespace is dropped. For example, sixteen fields of four
            // characters each add up to 64.
            if(getKey().length ==64){
                startParseButton.isEnabled =true
                // The recognize button is relabelled so that it reads as a start action once the
                // key is complete, and as the help text otherwise; onRecognizeClick makes the same
                // 64-character split.
                recognizeButton.setText(context.getString(R.string.ete_start_parse_text))
            }else{
                startParseButton.isEnabled = false
                recognizeButton.setText(context.getString(R.string.ete_bit_input_title_span_text))
            }
        }

    }

}
