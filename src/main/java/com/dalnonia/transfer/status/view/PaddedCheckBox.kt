/*
 * A checkbox whose drawing is shifted sideways by half its width.
 */
package com.dalnonia.transfer.status.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.view.ViewCompat

class PaddedCheckBox @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.checkboxStyle
) : AppCompatCheckBox(context, attrs, defStyleAttr) {

    override fun onDraw(canvas: Canvas) {
        val sign = if (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL) -1 else 1
        canvas.save()
        // Shifts right in left-to-right layouts and left in RTL; integer division means a width of
        // 101 moves it by 50 pixels, and save and restore keep the shift inside this draw.
        canvas.translate((width / 2 * sign).toFloat(), 0f)
        super.onDraw(canvas)
        canvas.restore()
    }
}
