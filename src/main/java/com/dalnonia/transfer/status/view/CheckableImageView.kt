/*
 * An image view that acts as a checkbox: a click toggles a checked flag, which adds state_checked
 * to the drawable state and is reported to one listener.
 */
package com.dalnonia.transfer.status.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

class CheckableImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.checkboxStyle
) : AppCompatImageView(context, attrs, defStyleAttr), Checkable {

    private val checkedState = intArrayOf(android.R.attr.state_checked)
    private var checked = false
    private var checkedChangeListener: ((CheckableImageView, Boolean) -> Unit)? = null

    init {
        setOnClickListener { toggle() }
    }

    override fun isChecked(): Boolean = checked

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is requested because mergeDrawableStates writes state_checked into the
        // array's free space.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, checkedState)
        }

        return drawableState
    }

    override fun setChecked(checked: Boolean) {
        // Unchanged values return early, so the listener only hears real changes and a bind that
        // sets the same state stays silent.
        if (this.checked == checked) return
        this.checked = checked
        refreshDrawableState()
        checkedChangeListener?.invoke(this, this.checked)
    }

    fun setOnCheckedChangeListener(listener: ((CheckableImageView, Boolean) -> Unit)?) {
        checkedChangeListener = listener
    }

    override fun toggle() {
        setChecked(!checked)
    }
}
