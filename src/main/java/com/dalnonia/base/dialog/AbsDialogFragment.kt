/*
 * Dialog fragment template whose look comes from overridable hooks. onCreateView inflates
 * getLayoutId() when it is positive, otherwise falls back to createContentView(), and always
 * passes the result, possibly null, to onBindView. onViewCreated then applies outside-touch
 * canceling and the animation style. onStart writes size, dim amount and gravity into the window
 * attributes each time the dialog starts.
 */
package com.dalnonia.base.dialog

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialogFragment

abstract class AbsDialogFragment : AppCompatDialogFragment() {
    protected open fun getGravity(): Int {
        return Gravity.CENTER
    }

    protected open fun getAnimationStyle(): Int {
        return 0
    }

    protected open fun getDialogWidth(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    protected open fun getDialogHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * Public default that getDimAmount returns unless overridden.
     */
    @JvmField
    val dimAmount = 0.2f

    protected open fun getDimAmount(): Float {
        return dimAmount
    }

    protected open fun isCanceledOnTouchOutside(): Boolean {
        return true
    }

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The dialog window resizes when the soft keyboard opens.
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return dialog
    }

    abstract fun getLayoutId(): Int
    abstract fun createContentView(): View?
    abstract fun onBindView(view: View?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        var view: View? = null
        // A zero or negative layout id means createContentView supplies the view instead.
        if (getLayoutId() > 0) {
            view = inflater.inflate(getLayoutId(), container, false)
        }
        if (view == null) view = createContentView()
        onBindView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog!!.setCanceledOnTouchOutside(isCanceledOnTouchOutside())
        // The default animation style of 0 leaves the window's animations unchanged.
        if (dialog!!.window != null && getAnimationStyle() > 0) {
            dialog!!.window!!.setWindowAnimations(getAnimationStyle())
        }
    }

    override fun onStart() {
        super.onStart()
        val window = dialog!!.window
        if (window != null) {
            // A ColorDrawable with no color is transparent, which removes the default dialog
            // background.
            window.setBackgroundDrawable(ColorDrawable())
            val params = window.attributes
            // Values of zero or below, including MATCH_PARENT (-1), become WRAP_CONTENT; for
            // example a width of 600 gives 600 px, while MATCH_PARENT gives a wrapped width.
            params.width = if (getDialogWidth() > 0) getDialogWidth() else WindowManager.LayoutParams.WRAP_CONTENT
            params.height = if (getDialogHeight() > 0) getDialogHeight() else WindowManager.LayoutParams.WRAP_CONTENT
            params.dimAmount = getDimAmount()
            params.gravity = getGravity()
            window.attributes = params
        }
    }
}
