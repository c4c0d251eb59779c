package com.dalnonia.transfer.iosandroid.ui

import android.os.Bundle
import android.view.View
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity

/**
 * For a user who forgot the iPhone's backup password: how to clear it on the iPhone (resetting
 * all settings removes it and keeps the data), after which the backup can be made.
 */
class ForgotPwdActivity : BaseMenuActivity() {

    override fun onBackAction() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutWithTitle(R.layout.act_forgot_pwd, true, getString(R.string.forgot_pwd_title))
        findViewById<View>(R.id.forgot_pwd_ok_btn).setOnClickListener { finish() }
    }
}
