/*
 * Draws a spinner of eight stroked spokes around the view's centre, fading each one by its index
 * and an animated frame counter. Attribute parsing builds the single Paint and the animator once,
 * at construction. While running, the animator writes frame values 0 to 7 and invalidates the
 * view, and onDraw uses each frame to pick every spoke's alpha. onMeasure must run before drawing,
 * because it sets the radii that onDraw reads; startLoading and stopLoading only start and cancel
 * the animator.
 */
package com.dalnonia.base.widget.progress

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import com.dalnonia.transfer.R.color as ColorIds
import com.dalnonia.transfer.R.styleable as StyleableIds

class LoadingView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    private var paint: Paint? = null
    private var radius = 0
    private var innerRadius = 0
    private var frame = 0
    private var animator: ValueAnimator? = null

    init {
        initAttributes(context, attributeSet)
    }

    private fun initAttributes(context: Context, attributeSet: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attributeSet, StyleableIds.LoadingView)
        val color = typedArray.getColor(
            StyleableIds.LoadingView_color,
            resources.getColor(ColorIds.white)
        )
        // The fallback of 8f is in pixels, and it applies only when the layout leaves strokeWidth
        // unset.
        val strokeWidth = typedArray.getDimension(StyleableIds.LoadingView_strokeWidth, 8f)
        typedArray.recycle()
        paint = Paint().apply {
            this.color = color
            this.style = Paint.Style.STROKE
            this.isAntiAlias = true
            this.strokeCap = Paint.Cap.ROUND
            this.strokeWidth = strokeWidth
        }
        createAnimator()
    }

    private fun createAnimator() {
        // An 800 ms linear cycle over 0..7 that repeats forever steps the frame through the eight
        // spokes, so the brightest spoke moves round the circle about once per cycle.
        animator = ValueAnimator.ofInt(0, 7).apply {
            duration = 800
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener(this@LoadingView::updateFrame)
        }
    }

    fun startLoading() {
        animator?.start()
    }

    fun stopLoading() {
        animator?.cancel()
    }

    private fun updateFrame(animation: ValueAnimator) {
        frame = animation.animatedValue as Int
        invalidate()
    }

    // Draws eight spokes around the centre; the alpha of each shifts with the animated frame.
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        (0..7).forEach {
            // The multiplication runs before the modulo. For example, at frame 0 spoke 7 gets 217,
            // at frame 1 it gets 248, and at frame 2 31*9=279 wraps to 24.
            paint?.alpha = (31 * (frame + it) % 255)
            val radian = it * 0.25 * PI
            // Spokes are 45 degrees apart, and y is subtracted because canvas y grows downward.
            // The centre is radius+8; with width 100 the centre is (50,50) and each spoke runs
            // from 28 to 42 px out.
            val startX = (radius + 8 + innerRadius * cos(radian)).toFloat()
            val startY = (radius + 8 - innerRadius * sin(radian)).toFloat()
            val stopX = (radius + 8 + radius * cos(radian)).toFloat()
            val stopY = (radius + 8 - radius * sin(radian)).toFloat()
            canvas.drawLine(startX, startY, stopX, stopY, paint!!)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The 8 px margin leaves room for the stroke. The integer division runs first, so width
        // 100 gives radius 42 and innerRadius 42/3*2 = 28.
        radius = measuredWidth / 2 - 8
        innerRadius = radius / 3 * 2
    }

}
