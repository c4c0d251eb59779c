/*
 * Asks the user to remove the app selected for restore before continuing, with the app name read
 * from AppPrefs in the instruction text. Pressing the button checks the installed packages. If the
 * app is still present a toast repeats the request; otherwise RestoreiOSActivity opens and this
 * screen closes.
 */
package com.dalnonia.transfer.iosandroid.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.iosandroid.model.RestoreApp
import unnamed.AppPrefs

/**
 * @description 请移除目标 App 页面
 */

class UninstalliOSActivity : BaseMenuActivity(), View.OnClickListener {

    override fun onBackAction() {
        onBackPressed()
    }

    /**
     * Compares the stored restore app name against the two RestoreApp entries and scans for the
     * matching package only. For WABusiness, an installed com.whatsapp does not count. Any other
     * stored name returns false.
     */
    @SuppressLint("QueryPermissionsNeeded")
    fun isTargetAppInstalled(): Boolean {
        val packageManager = packageManager
        val packages = packageManager.getInstalledPackages(0)
        var isTargetInstalled = false

        val restoreApp = AppPrefs.instance.getRestoreApp(this)

        if (restoreApp == RestoreApp.WhatsApp.appName) {
            for (i in packages) {
                if (i.packageName == "com.whatsapp"){
                    isTargetInstalled = true
                    break
                }
            }
        } else if (restoreApp == RestoreApp.WABusiness.appName) {
            for (i in packages) {
                if (i.packageName == "com.whatsapp.w4b"){
                    isTargetInstalled = true
                    break
                }
            }
        }

        return isTargetInstalled
    }

    private fun initViews() {
        findViewById<Button>(R.id.uninstall_success_btn).setOnClickListener(this)

        // Inserts the restore app name into the first step's tip text.
        findViewById<TextView>(R.id.uninstall_step_tips_tv1).text = getString(R.string.uninstall_step_tips1, AppPrefs.instance.getRestoreApp(this))

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.uninstall_success_btn -> {
                if (isTargetAppInstalled()) {
                    val tips = getString(R.string.uninstall_tips_toast, AppPrefs.instance.getRestoreApp(this))
                    showToastMessage(tips)
                } else {
                    launchActivity(RestoreiOSActivity::class.java)
                    // Finishing keeps back navigation from RestoreiOSActivity from returning to
                    // this screen.
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = getString(R.string.restore_text)
        setLayoutWithTitle(R.layout.act_uninstall_ios, true, title)
        initViews()

    }
}
