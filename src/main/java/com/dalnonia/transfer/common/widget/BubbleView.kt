/*
 * Draws a speech-bubble background behind a LinearLayout's children: a rounded rectangle filling
 * the area inside the padding, plus a triangle pointing into one padded side. onSizeChanged places
 * the rectangle and the triangle's anchor point for the chosen direction, then moves the anchor by
 * offset. onDraw resets the shared path and lets one draw*Arrow method add the rectangle and
 * triangle and fill them with a shadowed paint. The paint, path, rectangle and point are created
 * in readAttributes, which the init block calls before any of them is used.
 */
package com.dalnonia.transfer.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import androidx.annotation.Px
import com.dalnonia.transfer.R

class BubbleView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    LinearLayout(context, attributeSet) {
    private lateinit var bubblePaint: Paint
    private var cornerRadius: Int = 0
    /**
     * One of the TRIANGLE_ constants, 2 (top) when the attribute is absent; any other value draws
     * nothing.
     */
    private var direction: Int = 2
    private var offset: Int = 0

    private lateinit var bubblePath: Path
    private lateinit var bubbleRect: RectF
    private lateinit var anchorPoint: Point


    init {
        readAttributes(context, attributeSet)


    }

    /**
     * Adds offset on each call, so repeated calls add up until onSizeChanged recomputes the
     * anchor; e.g. a bottom triangle in a 200-wide view starts at x 100, and offset 30 moves it to
     * 130.
     */
    fun moveAnchorByOffset() {
        // Side triangles shift vertically, top and bottom triangles horizontally
        when (direction) {
            TRIANGLE_LEFT, TRIANGLE_RIGHT -> anchorPoint.y += offset
            TRIANGLE_TOP -> anchorPoint.x += offset
            TRIANGLE_BOTTOM -> anchorPoint.x += offset
        }
    }

    fun drawBottomArrow(canvas: Canvas) {
        val padding = getPaddingBottom()
        // With no bottom padding there is no room for the triangle, and the rectangle is skipped
        // too.
        if (padding == 0) return
        bubblePath.addRoundRect(
            bubbleRect,
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            Path.Direction.CCW
        )
        // The triangle is twice as wide as it is tall; e.g. padding 20 gives pos 10, a 20-pixel
        // base on the bottom edge and a tip 10 pixels into the padding.
        val pos = padding / 2
        bubblePath.moveTo(anchorPoint.x.plus(pos).toFloat(), anchorPoint.y.toFloat())
        bubblePath.lineTo(anchorPoint.x.toFloat(), anchorPoint.y.plus(pos).toFloat())
        bubblePath.lineTo(anchorPoint.x.minus(pos).toFloat(), anchorPoint.y.toFloat())
        bubblePath.close()
        canvas.drawPath(bubblePath, bubblePaint)


    }

    fun drawLeftArrow(canvas: Canvas) {
        val padding = getPaddingLeft()
        if (padding == 0) return
        bubblePath.addRoundRect(
            bubbleRect,
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            Path.Direction.CCW
        )
        val pos = padding / 2
        bubblePath.moveTo(anchorPoint.x.toFloat(), anchorPoint.y.minus(pos).toFloat())
        bubblePath.lineTo(anchorPoint.x.minus(pos).toFloat(), anchorPoint.y.toFloat())
        bubblePath.lineTo(anchorPoint.x.toFloat(), anchorPoint.y.plus(pos).toFloat())
        bubblePath.close()
        canvas.drawPath(bubblePath, bubblePaint)
    }

    fun drawRightArrow(canvas: Canvas) {
        val padding = getPaddingRight()
        if (padding == 0) return
        bubblePath.addRoundRect(
            bubbleRect,
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            Path.Direction.CCW
        )
        val pos = padding / 2
        bubblePath.moveTo(anchorPoint.x.toFloat(), anchorPoint.y.minus(pos).toFloat())
        bubblePath.lineTo(anchorPoint.x.plus(pos).toFloat(), anchorPoint.y.toFloat())
        bubblePath.lineTo(anchorPoint.x.toFloat(), anchorPoint.y.plus(pos).toFloat())
        bubblePath.close()
        canvas.drawPath(bubblePath, bubblePaint)

    }

    fun drawTopArrow(canvas: Canvas) {
        val padding = getPaddingTop()
        if (padding == 0) return
        bubblePath.addRoundRect(
            bubbleRect,
            cornerRadius.toFloat(),
            cornerRadius.toFloat(),
            Path.Direction.CCW
        )
        // The top triangle is narrower than the others: padding 30 gives a 20-pixel base (posX 10)
        // and a tip 15 pixels up (posY 15).
        val posX = padding / 3
        val posY = padding / 2
        bubblePath.moveTo(anchorPoint.x.plus(posX).toFloat(), anchorPoint.y.toFloat())
        bubblePath.lineTo(anchorPoint.x.toFloat(), anchorPoint.y.minus(posY).toFloat())
        bubblePath.lineTo(anchorPoint.x.minus(posX).toFloat(), anchorPoint.y.toFloat())
        bubblePath.close()
        canvas.drawPath(bubblePath, bubblePaint)
    }

    fun readAttributes(context: Context, attributeSet: AttributeSet?) {
        // Attribute values are read by their index in the BubbleView styleable array
        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.BubbleView)
        val bubbleColor = typedArray.getColor(0, Color.WHITE)
        val shadowColor =
            typedArray.getColor(4, Color.parseColor("#999999"))
        // COMPLEX_UNIT_PX leaves the value unchanged, so the default shadow blur is 4 pixels.
        val shadowSize = typedArray.getDimensionPixelSize(
            5,
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                4F,
                resources.displayMetrics
            ).toInt()
        )
        cornerRadius = typedArray.getDimensionPixelSize(3, 0)
        direction = typedArray.getInt(1, 2)
        offset = typedArray.getDimensionPixelOffset(2, 0)
        typedArray.recycle()
        bubblePaint = Paint()
        bubblePaint.isAntiAlias = true
        // The color assignment that follows sets the alpha again, taking it from bubbleColor.
        bubblePaint.alpha = 1
        bubblePaint.color = bubbleColor
        bubblePaint.setShadowLayer(shadowSize.toFloat(), 0F, 0F, shadowColor)
        bubblePath = Path()
        bubbleRect = RectF()
        anchorPoint = Point()
        // LinearLayout skips onDraw by default, and clearing this flag makes the bubble draw.
        setWillNotDraw(false)
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // An anchor at 0 or below on either axis means it has not been placed yet or sits on the
        // view's edge, e.g. a top triangle with zero top padding, and then nothing is drawn.
        if (anchorPoint.x <= 0 || anchorPoint.y <= 0) return
        // The path is reused across frames, so it is cleared before the rectangle and triangle are
        // added again.
        bubblePath.reset()
        when (direction) {
            TRIANGLE_LEFT -> drawLeftArrow(canvas)
            TRIANGLE_TOP -> drawTopArrow(canvas)
            TRIANGLE_RIGHT -> drawRightArrow(canvas)
            TRIANGLE_BOTTOM -> drawBottomArrow(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The rectangle and anchor use the padding at the time of the size change, so changing the
        // padding without a resize does not move them.
        this.bubbleRect.left = paddingLeft.toFloat()
        bubbleRect.top = paddingTop.toFloat()
        bubbleRect.right = (w - paddingRight).toFloat()
        bubbleRect.bottom = (h - paddingBottom).toFloat()
        when (direction) {
            TRIANGLE_LEFT -> {
                anchorPoint.x = paddingLeft
                anchorPoint.y = h / 2
            }
            TRIANGLE_TOP -> {
                // The top triangle anchors at the rectangle's top-left corner, so offset places it
                // along the top edge.
                anchorPoint.x = paddingLeft
                anchorPoint.y = paddingTop
            }
            TRIANGLE_RIGHT -> {
                anchorPoint.x = w - paddingRight
                anchorPoint.y = h / 2
            }
            TRIANGLE_BOTTOM -> {
                anchorPoint.x = w / 2
                anchorPoint.y = h - paddingBottom
            }
        }
        if (offset != 0) {
            moveAnchorByOffset()
        }
    }

    /**
     * Only stores the value, which takes effect at the next onSizeChanged.
     */
    fun setOffset(offset: Int) {
        this.offset = offset
    }

    /**
     * Shifts the current anchor at once and redraws, adding to any offset already applied.
     */
    fun setTriangleOffset(@Px offset: Int) {
        this.offset = offset
        moveAnchorByOffset()
        invalidate()
    }

    companion object {
        private const val TRIANGLE_LEFT = 1
        private const val TRIANGLE_TOP = 2
        private const val TRIANGLE_RIGHT = 3
        private const val TRIANGLE_BOTTOM = 4
    }
}
