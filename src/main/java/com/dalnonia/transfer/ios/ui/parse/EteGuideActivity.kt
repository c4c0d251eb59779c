/*
 * Guide screen that puts the stored transfer app name into the first step text. Its button opens
 * that messenger so the user can make a backup there.
 */
package com.dalnonia.transfer.ios.ui.parse

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.MessengerApp

class EteGuideActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_ete_guide)
        findViewById<ImageButton>(R.id.ete_guide_back).setOnClickListener(this)

        findViewById<TextView>(R.id.tv_ete_guide_step1).text = getString(R.string.ete_guide_backup_step1_text, AppPrefs.lazyInstance().getTransferApp(this))
        findViewById<TextView>(R.id.ete_guide_backup_btn).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ete_guide_back -> onBackPressed()
            // Maps the stored transfer app name to its package. Any other name leaves the button
            // without effect.
            R.id.ete_guide_backup_btn -> {
                val transferApp = AppPrefs.lazyInstance().getTransferApp(this)
                if (transferApp == MessengerApp.WhatsApp.appName) {
                    AppLauncher.launchApp(this,"com.whatsapp")
                } else if (transferApp == MessengerApp.WABusiness.appName) {
                    AppLauncher.launchApp(this,"com.whatsapp.w4b")
                } else if (transferApp == MessengerApp.GBWhatsApp.appName) {
                    AppLauncher.launchApp(this,"com.gbwhatsapp")
                }
            }
        }
    }

}
