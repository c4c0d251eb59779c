/*
 * Click listener that only dismisses the BaseDialog it holds; showBackDialog uses it for its no
 * button.
 */
package com.dalnonia.transfer.ios.ui

import android.view.View
import com.dalnonia.base.dialog.BaseDialog

class CancelBackListener(private var dialog: BaseDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
