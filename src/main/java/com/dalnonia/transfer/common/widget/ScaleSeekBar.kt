package com.dalnonia.transfer.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import com.dalnonia.transfer.R

/**
 * A SeekBar for a score, with a mark at every step of its scale.
 */
class ScaleSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatSeekBar(context, attrs) {

    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.resources.getColor(R.color.text_unselect)
    }

    override fun onDraw(canvas: Canvas) {
        if (max > 0) {
            val left = paddingLeft.toFloat()
            val width = (this.width - paddingLeft - paddingRight).toFloat()
            val y = height / 2f
            val radius = resources.displayMetrics.density * 3
            for (step in 0..max) {
                canvas.drawCircle(left + width * step / max, y, radius, markPaint)
            }
        }
        super.onDraw(canvas)
    }
}
