/*
 * Click listener that only dismisses the BaseDialog it holds; showDisconnectGoogleDialog uses it
 * for its only button.
 */
package com.dalnonia.transfer.ios.ui

import android.view.View
import com.dalnonia.base.dialog.BaseDialog

class DisconnectGoogleListener(private var dialog: BaseDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
