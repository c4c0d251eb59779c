package com.dalnonia.transfer.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shows a picture fitted to the view with a frame over it. Dragging a corner resizes the frame,
 * dragging inside it moves it; the frame stays on the picture. A 4x4 grid helps line up the
 * backup key's groups of digits.
 */
class CropView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var bitmap: Bitmap? = null
    private val imageRect = RectF()
    private val cropRect = RectF()
    private val density = resources.displayMetrics.density
    private val touchRadius = 24 * density
    private val minSide = 48 * density

    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = density / 2
    }
    private val shadePaint = Paint().apply { color = Color.argb(140, 0, 0, 0) }

    /** 0..3: the corner being dragged (left-top, right-top, right-bottom, left-bottom); 4: the frame; -1: none. */
    private var dragging = -1
    private var lastX = 0f
    private var lastY = 0f

    fun setImageBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        layoutImage()
        invalidate()
    }

    /** The part of the picture inside the frame, at the picture's own resolution. */
    fun getCroppedBitmap(): Bitmap {
        val source = bitmap!!
        val scale = source.width / imageRect.width()
        val left = ((cropRect.left - imageRect.left) * scale).roundToInt().coerceIn(0, source.width - 1)
        val top = ((cropRect.top - imageRect.top) * scale).roundToInt().coerceIn(0, source.height - 1)
        val width = (cropRect.width() * scale).roundToInt().coerceIn(1, source.width - left)
        val height = (cropRect.height() * scale).roundToInt().coerceIn(1, source.height - top)
        return Bitmap.createBitmap(source, left, top, width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutImage()
    }

    private fun layoutImage() {
        val source = bitmap ?: return
        if (width == 0 || height == 0) return
        val scale = min(width.toFloat() / source.width, height.toFloat() / source.height)
        val w = source.width * scale
        val h = source.height * scale
        imageRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        cropRect.set(imageRect)
        cropRect.inset(imageRect.width() / 10, imageRect.height() / 10)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val source = bitmap ?: return
        canvas.drawBitmap(source, null, imageRect, null)
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint)
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint)
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint)
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint)
        for (i in 1..3) {
            val x = cropRect.left + cropRect.width() * i / 4
            val y = cropRect.top + cropRect.height() * i / 4
            canvas.drawLine(x, cropRect.top, x, cropRect.bottom, gridPaint)
            canvas.drawLine(cropRect.left, y, cropRect.right, y, gridPaint)
        }
        canvas.drawRect(cropRect, framePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = cornerAt(event.x, event.y)
                if (dragging < 0 && cropRect.contains(event.x, event.y)) dragging = 4
                lastX = event.x
                lastY = event.y
                return dragging >= 0
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastX
                val dy = event.y - lastY
                lastX = event.x
                lastY = event.y
                when (dragging) {
                    0 -> { cropRect.left += dx; cropRect.top += dy }
                    1 -> { cropRect.right += dx; cropRect.top += dy }
                    2 -> { cropRect.right += dx; cropRect.bottom += dy }
                    3 -> { cropRect.left += dx; cropRect.bottom += dy }
                    4 -> moveFrame(dx, dy)
                }
                if (dragging in 0..3) constrainCorner()
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = -1
        }
        return true
    }

    private fun cornerAt(x: Float, y: Float): Int {
        val corners = arrayOf(
            floatArrayOf(cropRect.left, cropRect.top), floatArrayOf(cropRect.right, cropRect.top),
            floatArrayOf(cropRect.right, cropRect.bottom), floatArrayOf(cropRect.left, cropRect.bottom)
        )
        return corners.indexOfFirst { abs(it[0] - x) <= touchRadius && abs(it[1] - y) <= touchRadius }
    }

    private fun moveFrame(dx: Float, dy: Float) {
        val mx = dx.coerceIn(imageRect.left - cropRect.left, imageRect.right - cropRect.right)
        val my = dy.coerceIn(imageRect.top - cropRect.top, imageRect.bottom - cropRect.bottom)
        cropRect.offset(mx, my)
    }

    private fun constrainCorner() {
        cropRect.left = max(imageRect.left, min(cropRect.left, cropRect.right - minSide))
        cropRect.top = max(imageRect.top, min(cropRect.top, cropRect.bottom - minSide))
        cropRect.right = min(imageRect.right, max(cropRect.right, cropRect.left + minSide))
        cropRect.bottom = min(imageRect.bottom, max(cropRect.bottom, cropRect.top + minSide))
    }
}
