/*
 * A LinearLayout that inflates a tab layout holding an indicator view and a text view, with its
 * width sized to fit its label.
 */
package com.dalnonia.transfer.main

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnonia.transfer.R

class MainTabView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {
    var indicator: View? = null
    var tv: TextView? = null

    init {
        val inflate = View.inflate(context, R.layout.view_main_tab_text, this)
        indicator = inflate.findViewById(R.id.main_tab_indicator)
        tv = inflate.findViewById(R.id.main_tab_tv)
    }

    /**
     * Width is the measured label width plus 100 px; for example, an 80 px label gives 180.
     * Without a text view the width is 0, and the height always wraps.
     */
    fun setText(text: String) {
        val textW = tv?.paint?.measureText(text)
        tv?.text = text
        layoutParams =
            LayoutParams(
                (textW?.plus(100) ?: 0).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
    }
}
