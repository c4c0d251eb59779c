/*
 * Click listener that only dismisses the BaseDialog it holds; showNotEnoughDialog uses it for its
 * OK button.
 */
package com.dalnonia.transfer.ios.ui

import android.view.View
import com.dalnonia.base.dialog.BaseDialog

class NotEnoughOkListener(private var dialog: BaseDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
