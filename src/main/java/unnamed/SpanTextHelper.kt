package unnamed

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalnonia.transfer.R

/**
 * Shows [text] in a TextView with each of [parts] in the link colour; with [spans], the part at
 * the same index also becomes tappable.
 */
object SpanTextHelper {
    fun setSpanText(context: Context?, text: String, parts: Array<out String>, spans: Array<out ClickableSpan>?, view: TextView) {
        val builder = SpannableStringBuilder(text)
        val color = ContextCompat.getColor(context ?: view.context, R.color.light_blue)
        parts.forEachIndexed { i, part ->
            val start = text.indexOf(part)
            if (start >= 0) {
                spans?.getOrNull(i)?.let { builder.setSpan(it, start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                builder.setSpan(ForegroundColorSpan(color), start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        if (!spans.isNullOrEmpty()) view.movementMethod = LinkMovementMethod.getInstance()
        view.text = builder
    }

    fun setSpanText(text: String, parts: Array<out String>, view: TextView) = setSpanText(null, text, parts, null, view)

    fun setHighlightText(context: Context, text: String, parts: Array<out String>, view: TextView) =
        setSpanText(context, text, parts, null, view)

    fun applySpans(context: Context, text: String, parts: Array<out String>, view: TextView) =
        setSpanText(context, text, parts, null, view)

    fun applySpans(context: Context, text: String, parts: Array<out String>, spans: Array<out ClickableSpan>, view: TextView) =
        setSpanText(context, text, parts, spans, view)

    fun setClickableText(context: Context, text: String, parts: Array<out String>, spans: Array<out ClickableSpan>, view: TextView) =
        setSpanText(context, text, parts, spans, view)

    fun applyClickableSpans(context: Context, text: String, parts: Array<out String>, spans: Array<out ClickableSpan>, view: TextView) =
        setSpanText(context, text, parts, spans, view)

    fun setSpans(context: Context, text: String, parts: Array<out String>, spans: Array<out ClickableSpan>, view: TextView) =
        setSpanText(context, text, parts, spans, view)

    fun setSpannedText(context: Context, text: String, parts: Array<out String>, spans: Array<out ClickableSpan>, view: TextView) =
        setSpanText(context, text, parts, spans, view)
}
