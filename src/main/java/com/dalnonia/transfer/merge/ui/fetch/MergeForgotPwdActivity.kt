package com.dalnonia.transfer.merge.ui.fetch

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import unnamed.Analytics
import unnamed.Platform

/**
 * For a forgotten iPhone backup password: resetting all settings on the iPhone clears it (and
 * the computer trust), so the user connects the iPhone again and the check runs anew.
 */
class MergeForgotPwdActivity : BaseMenuActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutWithTitle(R.layout.act_merge_forgot_pwd, true, getString(R.string.merge_forgot_pwd_title))
        findViewById<TextView>(R.id.merge_forgot_reconnect_btn).setOnClickListener(this)
        Analytics.logFunctionEvent(this, Platform.Merge, "Forgot_View", "")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.merge_forgot_reconnect_btn -> {
                launchActivity(UsbConnectMergeActivity::class.java)
                finish()
                Analytics.logFunctionEvent(this, Platform.Merge, "Forgot_Click", "")
            }
        }
    }

    override fun onBackAction() {
        onBackPressed()
    }
}
