/*
 * Draws a circular progress ring: a full track circle in one color and, over it, a gradient arc
 * whose length is progress as a fraction of max. Sizes, colors and max are read from XML once at
 * construction, and initPaints builds the rectangle and paints from them, so readAttributes must
 * run first. Setting progress clamps it and redraws, and the two shader methods swap the arc's
 * gradient and redraw.
 */
package com.dalnonia.transfer.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt
import com.dalnonia.transfer.R

class ArcSeekView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    @ColorInt
    private var trackColor: Int = 0
    private var strokeWidth: Float = 0f
    private var padding: Float = 0f
    /**
     * Side of the square the ring is drawn in. It comes from the attribute, not the measured view
     * size, and all geometry and the gradient center use it.
     */
    private var size: Float = 0f
    @ColorInt
    private var startColor: Int = 0
    @ColorInt
    private var midColor: Int = 0
    @ColorInt
    private var endColor: Int = 0
    private var max: Float = 0f
    private val startAngle = 270f
    private val sweepAngle = 360f

    private lateinit var arcRect: RectF

    private lateinit var trackPaint: Paint
    private lateinit var progressPaint: Paint

    init {
        readAttributes(attributeSet)
        initPaints()
    }


    fun readAttributes(set: AttributeSet) {
        // Attribute values are read by their index in the ArcSeekView styleable array
        val typedArray = context.obtainStyledAttributes(set, R.styleable.ArcSeekView)
        trackColor = typedArray.getColor(7, resources.getColor(R.color.black))
        strokeWidth = typedArray.getDimension(0, 0f)
        padding = typedArray.getDimension(5, 0f)
        size = typedArray.getDimension(6, 0f)
        startColor = typedArray.getColor(4, resources.getColor(R.color.white))
        midColor = typedArray.getColor(2, resources.getColor(R.color.white))
        endColor = typedArray.getColor(3, resources.getColor(R.color.white))
        max = typedArray.getFloat(1, 100f)
        typedArray.recycle()
    }

    fun initPaints() {
        arcRect = RectF()
        // Insetting by half the padding on each side keeps the stroke inside the square; e.g. size
        // 200 and padding 20 give a rectangle from 10 to 190.
        arcRect.left = (padding / 2)
        arcRect.top = (padding / 2)
        arcRect.right = (size - (padding / 2))
        arcRect.bottom = (size - (padding / 2))

        trackPaint = Paint()
        trackPaint.color = trackColor
        trackPaint.isAntiAlias = true
        trackPaint.style = Paint.Style.STROKE
        trackPaint.strokeWidth = strokeWidth
        trackPaint.strokeCap = Paint.Cap.ROUND

        progressPaint = Paint()
        progressPaint.isAntiAlias = true
        progressPaint.style = Paint.Style.STROKE
        progressPaint.strokeWidth = strokeWidth
        progressPaint.strokeCap = Paint.Cap.ROUND

        // Colors run startColor, midColor, startColor; the first color fills the turn before 0.1
        // and the last fills it after 0.8.
        val sweep = SweepGradient(
            size / 2, size / 2,
            intArrayOf(startColor, midColor, startColor),
            floatArrayOf(0.1f, 0.3f, 0.8f)
        )
        progressPaint.shader = sweep
    }

    fun applyEndColorShader() {
        // Giving all three stops endColor makes the arc one solid color.
        val sweep = SweepGradient(
            size / 2, size / 2,
            intArrayOf(endColor, endColor, endColor),
            floatArrayOf(0.1f, 0.3f, 0.8f)
        )
        progressPaint.shader = sweep
        invalidate()
    }

    fun applyStartColorShader() {
        val sweep = SweepGradient(
            size / 2, size / 2,
            intArrayOf(startColor, midColor, startColor),
            floatArrayOf(0.1f, 0.3f, 0.8f)
        )
        progressPaint.shader = sweep
        invalidate()

    }

    /**
     * Clamped to 0..max; e.g. with max 100, -5 stores 0 and 150 stores 100, and every assignment
     * triggers a redraw.
     */
    var progress = 0f
        set(value) {
            if (value <= 0f) {
                field = 0f
                invalidate()
                return
            }
            if (value >= max) {
                field = max
                invalidate()
                return
            }
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Turning the canvas 270 degrees about the center moves angle 0 from three o'clock to
        // twelve o'clock, so both arcs and the gradient start at the top.
        canvas.rotate(270f, size / 2, size / 2)

        canvas.drawArc(arcRect, 0f, sweepAngle, false, trackPaint)

        // A negative sweep draws counterclockwise; e.g. progress 25 of max 100 gives -90 degrees,
        // a quarter ring from the top toward nine o'clock.
        val sweepProgress = progress / max * -sweepAngle
        canvas.drawArc(arcRect, 0f, sweepProgress, false, progressPaint)

    }

    /**
     * Every touch is consumed and otherwise ignored, so progress changes only through its setter.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {

        return true
    }

}
