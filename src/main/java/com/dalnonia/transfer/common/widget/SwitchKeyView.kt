package com.dalnonia.transfer.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnonia.transfer.R

/**
 * Two-way switch between the backup password input (index 0) and the 64-digit key input
 * (index 1). A tap selects its side and tells the listener; setSelectedIndex only moves the
 * selection.
 */
class SwitchKeyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface OnInputTypeChangeListener {
        fun onBitKeySelected()
        fun onNormalSelected()
    }

    private var listener: OnInputTypeChangeListener? = null
    private val normalView: TextView = createItem(R.string.merge_switch_key_normal)
    private val bitKeyView: TextView = createItem(R.string.merge_switch_key_64bit)

    init {
        orientation = HORIZONTAL
        setBackgroundResource(R.drawable.bg_merge_switch_key)
        normalView.setOnClickListener {
            setSelectedIndex(0)
            listener?.onNormalSelected()
        }
        bitKeyView.setOnClickListener {
            setSelectedIndex(1)
            listener?.onBitKeySelected()
        }
        setSelectedIndex(0)
    }

    private fun createItem(textId: Int): TextView {
        val item = TextView(context)
        item.setText(textId)
        item.gravity = Gravity.CENTER
        item.setTextColor(resources.getColorStateList(R.color.merge_switch_key_text))
        item.setBackgroundResource(R.drawable.bg_merge_switch_key_item)
        val padding = resources.getDimensionPixelSize(R.dimen.merge_switch_key_padding)
        item.setPadding(padding, padding, padding, padding)
        addView(item, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        return item
    }

    fun setOnInputTypeChangeListener(listener: OnInputTypeChangeListener?) {
        this.listener = listener
    }

    fun setSelectedIndex(index: Int) {
        normalView.isSelected = index == 0
        bitKeyView.isSelected = index == 1
    }
}
