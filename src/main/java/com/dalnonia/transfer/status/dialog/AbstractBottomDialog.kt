/*
 * Base bottom-sheet fragment that, once its view exists, clears the sheet container's background
 * when the dialog shows. It also pads the window's decor view by the system-bar insets. Subclasses
 * supply the layout and must call super.onViewCreated so this setup runs. Failures are printed and
 * swallowed, which leaves the default look.
 */
package com.dalnonia.transfer.status.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class AbstractBottomDialog : BottomSheetDialogFragment() {

    private fun installListeners() {
        try {
            // The inflated view's parent is the sheet container, and it is recolored at show time,
            // after the dialog is displayed.
            requireDialog().setOnShowListener { di ->
                try {
                    (requireView().parent as ViewGroup).setBackgroundColor(Color.TRANSPARENT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // A null window throws here. The outer catch then skips the insets listener.
            requireDialog().window!!.let {
                ViewCompat.setOnApplyWindowInsetsListener(it.decorView) { v, insets ->
                    try {
                        val windowInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                        // Top padding stays 0. Example: insets of left 0, top 24, right 0, bottom
                        // 48 give padding (0, 0, 0, 48).
                        v.setPadding(windowInsets.left, 0, windowInsets.right, windowInsets.bottom)
                    } catch (e: Exception) {

                    }
                    // Returning CONSUMED stops child views from receiving and applying the same
                    // insets again.
                    WindowInsetsCompat.CONSUMED
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        installListeners()
    }
}
