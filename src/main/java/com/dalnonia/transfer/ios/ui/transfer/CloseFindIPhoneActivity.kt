/*
 * An activity that shows one screen with a close button and logs an analytics event for each way
 * the user moves through it: viewing, tapping close and pressing back. Tapping close moves on to
 * NoticeLoginActivity.
 */
package com.dalnonia.transfer.ios.ui.transfer

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import unnamed.Analytics
import unnamed.Platform

class CloseFindIPhoneActivity : BaseMenuActivity(),View.OnClickListener {
    override fun onBackAction() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.step_transfer_text)
        setLayoutWithTitle(R.layout.act_find_iphone,true,title)
        bindCloseButton()
        Analytics.logFunctionEvent(this, Platform.iOS,"Close_View","")
    }

    fun bindCloseButton(){
        findViewById<Button>(R.id.find_iphone_close_btn).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.find_iphone_close_btn){
            // Finishing here removes this screen from the back stack, so pressing back on the next
            // screen does not return to it.
            launchActivity(NoticeLoginActivity::class.java)
            finish()
            Analytics.logFunctionEvent(this, Platform.iOS,"Close_Click","")
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Analytics.logFunctionEvent(this, Platform.iOS,"Close_Back","")
    }
}
