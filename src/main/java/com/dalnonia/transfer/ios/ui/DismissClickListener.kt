/*
 * Dismisses the dialog given at construction when its view is clicked.
 */
package com.dalnonia.transfer.ios.ui

import android.view.View
import com.dalnonia.base.dialog.BaseDialog

class DismissClickListener(private val dialog: BaseDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
