/*
 * Fills the receive-complete layout's title with the receive app name from AppPrefs, passing it
 * into both placeholders of the format string.
 */
package com.dalnonia.transfer.android.receive

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dalnonia.transfer.R
import unnamed.AppPrefs

class ReceiveCompleteView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {
    init {
        val view = View.inflate(context, R.layout.view_receive_complete, this)

        // Read only once, at construction, so a later change to this preference does not update
        // the title.
        val downLoadApp = AppPrefs.lazyInstance.getReceiveApp(context)
        val title = context.getString(R.string.download_complete_tips, downLoadApp, downLoadApp)
        view.findViewById<TextView>(R.id.tv_receive_complete_title).text = title


    }
}
