/*
 * Shows a guide screen whose first step names the selected messenger app. The back button returns
 * to the previous screen, and the close button launches the app that matches the current
 * selection.
 */
package com.dalnonia.transfer.ios.ui.parse

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.MessengerApp

/**
 * showing guide if WhatsApp two-step authentication is needed.
 * From [PhoneInputActivity]
 * Back to [PhoneInputActivity]
 * Close to WhatsApp
 */
class TwoStepGuideActivity : BaseActivity(), View.OnClickListener {

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.two_step_guide_back -> onBackPressed()
            R.id.two_step_close_btn -> {
                // Maps the stored selection to a package name; any unrecognised value falls back
                // to the same package as the first case.
                val whatsApp = when(AppPrefs.getInstance().getSelectedApp(this)) {
                    MessengerApp.WhatsApp.value -> "com.whatsapp"
                    MessengerApp.WABusiness.value -> "com.whatsapp.w4b"
                    MessengerApp.GBWhatsApp.value -> "com.gbwhatsapp"
                    else -> "com.whatsapp"
                }
                AppLauncher.launchApp(this, whatsApp)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_two_step_guide)
        findViewById<ImageButton>(R.id.two_step_guide_back).setOnClickListener(this)
        findViewById<Button>(R.id.two_step_close_btn).setOnClickListener(this)
        // The selected app value fills the format argument of the first step's text.
        findViewById<TextView>(R.id.tv_two_step_guide_step1).text = getString(R.string.two_step_guide_content_1, AppPrefs.getInstance().getSelectedApp(this))
    }
}
