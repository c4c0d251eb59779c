package com.dalnonia.transfer.ios.fragment.trans

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.dalnonia.transfer.R

/**
 * The restore's failure panel. Its screen wires the retry (transfer_failed_retry) and exit
 * (transfer_failed_out_btn) buttons.
 */
class TransferFailedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    init {
        View.inflate(context, R.layout.view_transfer_ios_failed, this)
    }
}
