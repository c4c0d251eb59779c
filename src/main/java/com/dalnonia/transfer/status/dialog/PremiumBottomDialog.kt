/*
 * Bottom sheet with one premium button that forwards clicks to a lambda supplied by the caller.
 * The lambda is read once in onViewCreated, so setClickListener must run before the view is
 * created, and a null lambda leaves the button without a handler. installListeners repeats
 * AbstractBottomDialog's setup: a transparent container when the dialog shows, plus left, right
 * and bottom padding from the system-bar insets.
 */
package com.dalnonia.transfer.status.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dalnonia.transfer.R

class PremiumBottomDialog : BottomSheetDialogFragment() {
    private var premiumClickListener: ((View) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.bottom_dialog_premium, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        installListeners()
        // A null listener passes null and clears any handler on the button.
        view.findViewById<TextView>(R.id.visit_premium).setOnClickListener(premiumClickListener?.let { f -> View.OnClickListener { v -> f(v) } })
    }

    fun installListeners() {
        try {
            requireDialog().setOnShowListener { di ->
                try {
                    (requireView().parent as ViewGroup).setBackgroundColor(Color.TRANSPARENT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            requireDialog().window!!.let {
                // Padding example: insets of left 0, right 0, bottom 48 give padding (0, 0, 0,
                // 48). Consuming the insets keeps children from padding again.
                ViewCompat.setOnApplyWindowInsetsListener(it.decorView) { v, insets ->
                    try {
                        val windowInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                        v.setPadding(windowInsets.left, 0, windowInsets.right, windowInsets.bottom)
                    } catch (e: Exception) {

                    }
                    WindowInsetsCompat.CONSUMED
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only stores the block, and onViewCreated attaches it later.
     */
    fun setClickListener(block: (v: View) -> Unit) {
        this.premiumClickListener = block
    }

}
