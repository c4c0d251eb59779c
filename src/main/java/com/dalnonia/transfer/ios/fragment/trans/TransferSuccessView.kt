package com.dalnonia.transfer.ios.fragment.trans

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.dalnonia.transfer.R

/**
 * The restore's success panel, with exit, feedback and rate actions.
 */
class TransferSuccessView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var listener: OnReviewClickListener? = null

    init {
        View.inflate(context, R.layout.view_transfer_ios_success, this)
        findViewById<View>(R.id.transfer_success_out_btn).setOnClickListener { listener?.onExitClick() }
        findViewById<View>(R.id.transfer_success_feedback_tv).setOnClickListener { listener?.onFeedbackClick() }
        findViewById<View>(R.id.transfer_success_rate_btn).setOnClickListener { listener?.onRateClick() }
    }

    fun setOnReviewClickListener(listener: OnReviewClickListener?) {
        this.listener = listener
    }

    interface OnReviewClickListener {
        fun onExitClick()
        fun onFeedbackClick()
        fun onRateClick()
    }
}
