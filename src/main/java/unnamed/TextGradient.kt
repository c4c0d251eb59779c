package unnamed

import android.graphics.LinearGradient
import android.graphics.Shader
import android.widget.TextView

import androidx.annotation.ColorInt

/**
 * Utility class for applying gradient text effects to a [TextView].
 */
object TextGradient {

    /**
     * Post-based gradient application so the shader spans the view's laid-out width.
     * Colors without an alpha component are made fully opaque.
     */
    fun applyGradient(
        textView: TextView,
        @ColorInt startColor: Int,
        @ColorInt endColor: Int
    ) {
        // A zero alpha byte would draw invisible text, so full opacity is forced; 0x00FF0000
        // becomes 0xFFFF0000.
        val fixedStart = if (startColor and 0xFF000000.toInt() == 0) startColor or 0xFF000000.toInt() else startColor
        val fixedEnd = if (endColor and 0xFF000000.toInt() == 0) endColor or 0xFF000000.toInt() else endColor

        // Posting defers the shader until layout, when width is nonzero; at width 0 the gradient
        // collapses to a point.
        textView.post {
            setGradientShader(textView, fixedStart, fixedEnd)
        }
    }

    private fun setGradientShader(
        textView: TextView,
        @ColorInt startColor: Int,
        @ColorInt endColor: Int
    ) {
        val paint = textView.paint
        val shader: Shader = LinearGradient(
            0f,
            0f,
            textView.width.toFloat(),
            0f,
            startColor,
            endColor,
            Shader.TileMode.CLAMP
        )
        paint.shader = shader
        textView.invalidate()
    }
}
