package com.dalnonia.transfer.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnonia.transfer.R

/**
 * A three-step indicator: numbered marks 1 to 3 with the current step's name below them. Steps up
 * to the current one are drawn selected.
 */
class StepThreeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val marks = ArrayList<TextView>()
    private val nameView: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        row.gravity = Gravity.CENTER
        val size = resources.getDimensionPixelSize(R.dimen.merge_step_mark_size)
        val gap = resources.getDimensionPixelSize(R.dimen.merge_step_mark_gap)
        for (i in 1..3) {
            val mark = TextView(context)
            mark.text = i.toString()
            mark.gravity = Gravity.CENTER
            mark.setTextColor(resources.getColor(R.color.white))
            mark.setBackgroundResource(R.drawable.bg_merge_step_mark)
            val lp = LayoutParams(size, size)
            lp.marginStart = gap
            lp.marginEnd = gap
            row.addView(mark, lp)
            marks.add(mark)
        }
        addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        nameView = TextView(context)
        nameView.gravity = Gravity.CENTER
        nameView.setTextColor(resources.getColor(R.color.main_title))
        val nameLp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        nameLp.topMargin = gap
        addView(nameView, nameLp)
        setStep(1, "")
    }

    /**
     * step counts from 1; for example setStep(2, name) selects marks 1 and 2 and shows name.
     */
    fun setStep(step: Int, name: String) {
        marks.forEachIndexed { index, mark -> mark.isSelected = index < step }
        nameView.text = name
    }
}
