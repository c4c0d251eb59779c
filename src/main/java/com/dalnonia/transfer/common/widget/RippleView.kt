package com.dalnonia.transfer.common.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.dalnonia.transfer.R

/**
 * Rings that grow out of the centre and fade while the ripple runs, with an optional icon drawn in
 * the centre.
 */
class RippleView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    View(context, attributeSet) {

    private val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.light_blue)
    }
    private var centerIcon: Drawable? = null
    private var animator: ValueAnimator? = null
    /** Progress of the innermost ring, 0..1. */
    private var fraction = 0f

    fun setRippleCenter(@DrawableRes resId: Int) {
        centerIcon = ContextCompat.getDrawable(context, resId)
        invalidate()
    }

    /** Starts the rings; a running ripple is left as it is. */
    fun startRipple() {
        if (animator != null) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = RIPPLE_DURATION
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                fraction = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun startAnimations() = startRipple()

    fun stopRipple() {
        animator?.cancel()
        animator = null
        fraction = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val maxRadius = minOf(cx, cy)
        val iconRadius = maxRadius / 3
        if (animator != null) {
            // RIPPLE_COUNT rings evenly spaced in time; each fades out as it reaches the edge.
            for (i in 0 until RIPPLE_COUNT) {
                val f = (fraction + i.toFloat() / RIPPLE_COUNT) % 1f
                ripplePaint.alpha = ((1f - f) * MAX_ALPHA).toInt()
                canvas.drawCircle(cx, cy, iconRadius + (maxRadius - iconRadius) * f, ripplePaint)
            }
        }
        centerIcon?.let {
            it.setBounds(
                (cx - iconRadius).toInt(), (cy - iconRadius).toInt(),
                (cx + iconRadius).toInt(), (cy + iconRadius).toInt()
            )
            it.draw(canvas)
        }
    }

    companion object {
        private const val RIPPLE_COUNT = 3
        private const val RIPPLE_DURATION = 3000L
        private const val MAX_ALPHA = 100f
    }
}
