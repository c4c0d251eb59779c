/*
 * Lets the user pick WhatsApp or WhatsApp Business by tapping one of two rows, and stores the pick
 * through AppPrefs when OK is pressed. A row tap updates selectedApp, sets appChosen and toggles
 * both rows' selected state. Back and OK both leave the screen.
 */
package com.dalnonia.transfer.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout

import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R

import unnamed.AppType
import unnamed.AppPrefs

class AppListActivity : BaseActivity(), View.OnClickListener {
    
    private lateinit var llWhatsApp: LinearLayout
    private lateinit var llWABusiness: LinearLayout
    
    // 当前选中的APP
    private var selectedApp: AppType = AppType.WhatsApp
    /**
     * Set only by a row tap. Without it, OK would save the default WhatsApp even when the user
     * tapped nothing.
     */
    private var appChosen = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_list)
        
        // 初始化视图
        findViewById<ImageButton>(R.id.ib_applist_back).setOnClickListener(this)
        // Both rows are kept in fields because a tap on either row must also clear the other row's
        // selected state.
        llWhatsApp = findViewById<LinearLayout>(R.id.ll_select_whatsapp).apply { 
            setOnClickListener(this@AppListActivity)
        }
        llWABusiness = findViewById<LinearLayout>(R.id.ll_select_wabusiness).apply { 
            setOnClickListener(this@AppListActivity)
        }
        // Nothing is drawn as selected until a row is tapped, and OK saves selectedApp
        // only once a row has been tapped.
        findViewById<Button>(R.id.btn_app_list_ok).setOnClickListener(this)
    }
    
    /**
     * A null view, or an id not listed below, matches no branch, so the click is ignored.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.ib_applist_back -> {
                onBackPressed()
            }
            
            R.id.ll_select_whatsapp -> {
                selectedApp = AppType.WhatsApp
                appChosen = true
                // Both flags are set on every tap, so only the tapped row is in the selected
                // state.
                llWhatsApp.isSelected = true
                llWABusiness.isSelected = false
            }
            
            R.id.ll_select_wabusiness -> {
                selectedApp = AppType.WABusiness
                appChosen = true
                llWhatsApp.isSelected = false
                llWABusiness.isSelected = true
            }
            
            R.id.btn_app_list_ok -> {
                // 保存选择并关闭Activity
                if (appChosen) {
                    AppPrefs.getInstance().saveTransferApp(this, selectedApp)
                }
                // finish() runs whether or not anything was saved, so OK with no row tapped just
                // closes the screen.
                finish()
            }
        }
    }
}
