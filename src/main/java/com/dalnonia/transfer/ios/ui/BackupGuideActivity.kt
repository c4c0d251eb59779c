/*
 * Shows backup instructions for the messenger named by the "app" intent extra, defaulting to
 * MessengerApp.WhatsApp.value. initViews reads that value into appType once, fills the texts of
 * both guide layouts with it and shows only the matching scroll view. The complete button later
 * maps the same appType to a package name for AppLauncher.
 */
package com.dalnonia.transfer.ios.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R
import unnamed.AppLauncher
import unnamed.MessengerApp

class BackupGuideActivity : BaseActivity(), View.OnClickListener {

    /**
     * Holds the app value that the texts and the launch target are built from; initViews
     * overwrites it before any click can read it.
     */
    private var appType = MessengerApp.WhatsApp.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_guide_backup)
        initViews()
    }

    private fun initViews() {
        appType = intent?.getStringExtra("app") ?: MessengerApp.WhatsApp.value
        findViewById<ImageButton>(R.id.backup_guide_back).setOnClickListener(this)
        findViewById<TextView>(R.id.backup_guide_title).text = getString(R.string.title_backup_guide, appType)
        findViewById<TextView>(R.id.tv_backup_guide_content).text = getString(R.string.title_backup_guide_content, appType)
        findViewById<TextView>(R.id.tv_backup_guide_step1).text = getString(R.string.backup_message_create_step_1, appType)
        findViewById<Button>(R.id.backup_complete_btn).setOnClickListener(this)

        // Both layouts are filled even though only one is shown, so the visibility switch below
        // needs no further text setup.
        findViewById<TextView>(R.id.tv_gbbackup_guide_content).text = getString(R.string.title_backup_guide_content, appType)
        findViewById<TextView>(R.id.tv_gbbackup_guide_step1).text = getString(R.string.backup_message_create_step_1, appType)

        val waScrollView = findViewById<ScrollView>(R.id.guide_wa_sl)
        val gbScrollView = findViewById<ScrollView>(R.id.guide_gb_sl)

        // Only the exact GBWhatsApp value selects the second layout; any other string, including
        // an unknown one, shows the default layout.
        if (appType == MessengerApp.GBWhatsApp.value) {
            gbScrollView.visibility = View.VISIBLE
            waScrollView.visibility = View.GONE
        } else {
            gbScrollView.visibility = View.GONE
            waScrollView.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backup_guide_back -> onBackPressed()
			R.id.backup_complete_btn -> {
				// Values other than the three known ones fall back to the default package,
				// matching the default given to appType.
				val packageName = when (appType) {
					MessengerApp.WhatsApp.value -> "com.whatsapp"
					MessengerApp.WABusiness.value -> "com.whatsapp.w4b"
					MessengerApp.GBWhatsApp.value -> "com.gbwhatsapp"
					else -> "com.whatsapp"
				}
				AppLauncher.launchApp(this, packageName)
			}
		}
	}
}
