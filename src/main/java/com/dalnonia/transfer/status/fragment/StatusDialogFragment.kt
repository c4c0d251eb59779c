/*
 * Bottom sheet help dialog with a close icon that dismisses it. After the view is created it
 * adjusts the dialog window: once the dialog is shown, the sheet container's background is
 * cleared, and the window's decor view is padded by the system bar insets. Failures in these
 * window changes are only printed, so the dialog still shows with its default styling.
 */
package com.dalnonia.transfer.status.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dalnonia.transfer.R

class StatusDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_status_help, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupDialogWindow()
        view.findViewById<ImageView>(R.id.close).apply {
            setOnClickListener(::onCloseClick)
        }
    }
    
    private fun setupDialogWindow() {
        try {
            // Clear the sheet's background once the dialog is shown
            requireDialog().setOnShowListener { dialog ->
                clearDialogBackground(dialog)
            }
            
            // Pad the decor view by the system bar insets
            val window = requireDialog().window
            // Throws if the dialog has no window; the catch below then skips the inset padding.
            ViewCompat.setOnApplyWindowInsetsListener(window!!.decorView) { view, insets ->
                applyWindowInsets(view, insets)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    private fun clearDialogBackground(dialog: DialogInterface) {
        try {
            // The layout's parent is the sheet container; color 0 is fully transparent, so only
            // the layout's own background shows.
            val view = requireView()
            (view.parent as ViewGroup).setBackgroundColor(0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        try {
            // Top padding stays 0 because the sheet sits at the bottom; for example, a 48px
            // navigation bar gives a bottom padding of 48.
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            
            // Apply horizontal padding and bottom padding for the system bars
            view.setPadding(
                systemBars.left,
                0, // No top padding for bottom sheet
                systemBars.right,
                systemBars.bottom
            )
            
            // Consuming the insets stops them from reaching child views, so they are not padded a
            // second time.
            return WindowInsetsCompat.CONSUMED
        } catch (e: Exception) {
            return WindowInsetsCompat.CONSUMED
        }
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

}
