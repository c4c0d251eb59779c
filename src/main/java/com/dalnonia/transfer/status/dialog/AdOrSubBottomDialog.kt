/*
 * Bottom sheet with two buttons, each forwarding clicks to a lambda supplied by the caller.
 * onViewCreated reads the stored lambdas once. A lambda set after that is never attached, and a
 * missing one leaves its button with no listener. installListeners repeats AbstractBottomDialog's
 * setup: a transparent container on show and side and bottom padding from system-bar insets.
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

class AdOrSubBottomDialog : BottomSheetDialogFragment() {
    private var premiumClickListener: ((View) -> Unit)? = null
    private var admobClickListener: ((View) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.bottom_dialog_admob_premium, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        installListeners()
        // Wraps the stored lambda in a View.OnClickListener. When the lambda is null,
        // setOnClickListener receives null and the button stays without a handler.
        view.findViewById<TextView>(R.id.visit_admob).setOnClickListener(admobClickListener?.let { f ->
            View.OnClickListener { v -> f(v) }
        })
        view.findViewById<TextView>(R.id.visit_premium).setOnClickListener(premiumClickListener?.let { f -> View.OnClickListener { v -> f(v) } })
    }

    /**
     * Called from onViewCreated, because requireDialog and requireView both need the dialog and
     * view to exist, and any failure is printed.
     */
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
                // Pads left, right and bottom by the system-bar insets with top 0, and consumes
                // the insets so children are not padded twice.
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
     * Only stores the lambda, so it must be called before the view is created to take effect.
     */
    fun setPremiumClickListener(block: (v: View) -> Unit) {
        this.premiumClickListener = block
    }

    /**
     * Same timing rule as the premium setter: it is read only in onViewCreated.
     */
    fun setAdmobClickListener(block: (v: View) -> Unit) {
        this.admobClickListener = block
    }
}
