/*
 * Shows a confirmation dialog whose title comes from the argument bundle that create builds.
 * onCreateView inflates the layout, then onViewCreated reads the title and wires both buttons.
 * Cancel dismisses the dialog itself, while confirm only runs the callback given to
 * setConfirmCallback and leaves dismissal to that callback. The callback lives in a plain field,
 * not in the arguments, so it must be set again on any new instance.
 */
package com.dalnonia.transfer.status.detail.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dalnonia.transfer.R
import unnamed.applyGradient

class ConfirmDialogFragment : DialogFragment() {

    /**
     * Null until setConfirmCallback is called; while null, confirm clicks do nothing.
     */
    private var confirmCallback: ((View) -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A transparent window background means only the inflated layout is drawn, with no default
        // dialog frame around it.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val cancel: TextView = view.findViewById(R.id.confirm_cancel)
        val yes: TextView = view.findViewById(R.id.confirm_yes)

        // If there are no arguments or no title, the layout's own title text is kept.
        arguments?.getString(TITLE_KEY)?.let {
            view.findViewById<TextView>(R.id.confirm_title).text = it
        }

        cancel.applyGradient(0x45DEC4, 0x4EBCFA)

        cancel.setOnClickListener {
            this@ConfirmDialogFragment.onCancelClick(it)
        }

        yes.setOnClickListener {
            this@ConfirmDialogFragment.onConfirmClick(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(
            R.layout.dialog_fragment_confirm, container, false
        )
    }

    private fun onCancelClick(view: View) {
        this.dismiss()
    }

    /**
     * The dialog stays open here; the callback must call dismiss if it should close.
     */
    private fun onConfirmClick(view: View) {
        confirmCallback?.invoke(view)
    }

    fun setConfirmCallback(block: (View) -> Unit) {
        this.confirmCallback = block
    }

    companion object Factory {
        private const val TITLE_KEY = "title"
        /**
         * The title goes into the arguments so the fragment manager can restore it when it
         * recreates the fragment.
         */
        fun create(title: String): ConfirmDialogFragment {
            val f = ConfirmDialogFragment()
            val b = Bundle()
            b.putString(TITLE_KEY, title)
            f.arguments = b
            return f
        }
    }

}
