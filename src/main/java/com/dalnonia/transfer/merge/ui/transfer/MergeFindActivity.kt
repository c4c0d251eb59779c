/*
 * Shows a merge-flow screen with a single close button. Analytics events are logged when the
 * screen opens, when it is left by back, and when close is tapped. Close moves on to
 * MergeNoticeLoginActivity and finishes this screen.
 */
package com.dalnonia.transfer.merge.ui.transfer

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import unnamed.Analytics
import unnamed.PlatformType

class MergeFindActivity : BaseMenuActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutWithTitle(R.layout.act_merge_find_iphone, true, getString(R.string.step_transfer_text))
        bindCloseButton()
        Analytics.logFunctionEvent(this, PlatformType.Merge, "Close_View", "")
    }

    override fun onBackAction() {
        // The title-bar back action reuses onBackPressed, so it is also logged as Close_Back.
        onBackPressed()
    }

    private fun bindCloseButton() {
        findViewById<Button>(R.id.merge_find_iphone_close_btn).setOnClickListener(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Logged after super.onBackPressed, so every back path through this method records the
        // event, including onBackAction.
        Analytics.logFunctionEvent(this, PlatformType.Merge, "Close_Back", "")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.merge_find_iphone_close_btn -> {
                // Finishing right after the launch removes this screen from the back stack, so
                // back from the login notice does not return here.
                launchActivity(MergeNoticeLoginActivity::class.java)
                finish()
                Analytics.logFunctionEvent(this, PlatformType.Merge, "Close_Click", "")
            }
        }
    }
}
