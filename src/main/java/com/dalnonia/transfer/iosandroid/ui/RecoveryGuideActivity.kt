/*
 * Shows recovery steps for the restore app name stored in AppPrefs, putting that name into the
 * title and the step 2 text. For the WhatsApp and WABusiness names it also swaps the step 2 and 3
 * images to that app's set. It fills step 3 with an account name taken from the saved encrypt
 * key's file name. Other names keep the layout's defaults for those views. Both the header button
 * and system back lead to MainActivity.
 */
package com.dalnonia.transfer.iosandroid.ui

import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.iosandroid.model.RestoreApp
import com.dalnonia.transfer.main.MainActivity

import java.io.File

import unnamed.AppPrefs

class RecoveryGuideActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_recovery_guide)
        findViewById<ImageButton>(R.id.ib_recovery_guide_back).setOnClickListener {
            onBackPressed()
        }
        val app = AppPrefs.lazyInstance.getRestoreApp(this)
        findViewById<TextView>(R.id.tv_guide_title).text = getString(R.string.recovery_guide_title, app)
        findViewById<TextView>(R.id.tv_guide_step2).text = getString(R.string.recovery_guide_step2, app)
        if (app == RestoreApp.WhatsApp.appName) {
            findViewById<ImageView>(R.id.iv_guide_step2).setImageResource(R.mipmap.recovery_guide_step_icon2)
            findViewById<ImageView>(R.id.iv_guide_step3).setImageResource(R.mipmap.recovery_guide_step_icon3)

            val name = getAccountName()
            findViewById<TextView>(R.id.tv_guide_step3).text = getString(R.string.recovery_guide_step3, app, name)

        } else if (app == RestoreApp.WABusiness.appName) {
            findViewById<ImageView>(R.id.iv_guide_step2).setImageResource(R.mipmap.recovery_business_step_icon2)
            findViewById<ImageView>(R.id.iv_guide_step3).setImageResource(R.mipmap.recovery_business_step_icon3)
            val name = getAccountName()
            findViewById<TextView>(R.id.tv_guide_step3).text = getString(R.string.recovery_guide_step3, app, name)
        }

    }

    /**
     * This does not call super, so back opens MainActivity instead of finishing this screen; the
     * header back button routes here too.
     */
    override fun onBackPressed() {
        launchActivity(MainActivity::class.java)
    }

    /**
     * Treats the stored encrypt key as a file path and returns "" when none is saved. For example,
     * a file named "k-acct_01" yields "acct".
     */
    private fun getAccountName(): String{
        // the account name sits between the first '-' and the first '_' of the file name

        val restorePathStr = AppPrefs.lazyInstance.getEncryptKey(this)
        if (!TextUtils.isEmpty(restorePathStr)){
            val restorePath = File(restorePathStr)
            val parFilePath = restorePath.name
            return parFilePath.substring(parFilePath.indexOf("-")+1,parFilePath.indexOf("_"))
        }
        return ""
    }

}
