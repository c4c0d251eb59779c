/*
 * Password entry screen: NormalInputView reports the entered pass, and the activity saves it with
 * saveBackupPassword, then closes with RESULT_OK.
 */
package com.dalnonia.transfer.ios.ui.parse

import android.app.Activity
import android.os.Bundle
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.ios.ui.parse.pager.NormalInputView
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.Platform

class NormalEteInputActivity : BaseMenuActivity() {

    override fun onBackAction() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutWithTitle(
            R.layout.act_normal_ete_input,
            true, getString(R.string.step_verify_text)
        )
        bindInputView()

        Analytics.logFunctionEvent(this, Platform.iOS, "Key_View", "Normal")
    }

    private fun bindInputView() {
        findViewById<NormalInputView>(R.id.normal_ete_input_view).apply {
            setOnNormalParseListener(object : NormalInputView.OnNormalParseListener {
                override fun onNormalParse(pass: String) {
                    AppPrefs.lazyInstance().saveBackupPassword(this@NormalEteInputActivity, pass)
                    // The result carries no intent data; the password is kept only through
                    // AppPrefs.
                    setResult(Activity.RESULT_OK)
                    finish()

                    // Logged after finish(), which only schedules closing, so the event still
                    // fires.
                    Analytics.logFunctionEvent(
                        this@NormalEteInputActivity, Platform.iOS,
                        "Key_Click", "Normal"
                    )
                }
            })
        }
    }
}
