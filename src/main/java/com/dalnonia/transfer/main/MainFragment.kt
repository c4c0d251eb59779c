/*
 * Builds the home screen: a ripple animation whose centre opens AppListActivity, an underlined
 * link that opens the same screen, and two buttons that start the Android or iOS transfer flows
 * and log an analytics event. onResume reads the current app choice from AppSelectionManager and
 * updates the label and ripple centre to match. The ripple starts in onViewCreated and is stopped
 * in onDestroy.
 */
package com.dalnonia.transfer.main

import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.dalnonia.base.component.BaseFragment
import com.dalnonia.transfer.R
import com.dalnonia.transfer.android.WifiGuideActivity
import com.dalnonia.transfer.common.widget.RippleView
import com.dalnonia.transfer.ios.ui.BackupListIOSActivity

import unnamed.AppType
import unnamed.Analytics
import unnamed.AppSelectionManager
import unnamed.ButtonStyler

class MainFragment : BaseFragment(), View.OnClickListener {
    
    private lateinit var tvSelected: TextView
    private lateinit var rippleView: RippleView
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // On API 23 and up, assigning only the light-status-bar flag replaces any other system UI
        // flags on the activity's decor view, which gives dark status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        return inflater.inflate(R.layout.fmt_main, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 显示选中的APP
        tvSelected = view.findViewById(R.id.tv_app_selected)
        
        // Initialize ripple view
        rippleView = view.findViewById(R.id.ripple_main)
        // The animation keeps running until onDestroy calls stopRipple.
        rippleView.startRipple()
        
        // Set center click listener
        rippleView.setOnCenterClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // context is null once the fragment is detached, and the safe call then skips the
                // launch.
                context?.startActivity(Intent(activity, AppListActivity::class.java))
            }
        })
        
        // 设置下划线
        view.findViewById<TextView>(R.id.tv_change_app).apply {
            // The underline flag is added to the paint flags already set, so anti-aliasing and
            // any other flags are kept.
            paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener(this@MainFragment)
        }
        
        // 设置按钮
        view.findViewById<Button>(R.id.btn_transfer_to_ios).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_transfer_to_android).apply {
            // Only the Android button goes through ButtonStyler; the iOS button keeps the look set
            // in the layout.
            ButtonStyler.style(requireContext(), this)
            setOnClickListener(this@MainFragment)
        }
        
    }

    override fun onResume() {
        super.onResume()
        

        // 获取并显示选中的APP
        val selectedApp = AppSelectionManager.getInstance().getSelectedApp(requireContext())

        // The stored value is compared with each AppType's key. A value that matches neither key
        // leaves the label and ripple centre as they were, for example the layout's own defaults
        // on first display.
        if (selectedApp == AppType.WhatsApp.key) {
            tvSelected.setText(R.string.whatsapp)
            rippleView.setRippleCenter(R.mipmap.icon_select_whatsapp)
        } else if (selectedApp == AppType.WABusiness.key) {
            tvSelected.setText(R.string.whatsapp_business)
            rippleView.setRippleCenter(R.mipmap.icon_select_wabusiness)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_transfer_to_android -> {
                startActivity(Intent(activity, WifiGuideActivity::class.java))
                // The event is sent right after the activity is started, with an empty string as
                // the last argument.
                Analytics.getInstance().trackEvent(
                    context,
                    "Transfer_to_Android",
                    "Transfer_Android_Click",
                    ""
                )
            }
            R.id.btn_transfer_to_ios -> {
                startActivity(Intent(activity, BackupListIOSActivity::class.java))
                Analytics.getInstance().trackEvent(
                    context,
                    "Transfer_to_IOS",
                    "Transfer_IOS_Click",
                    ""
                )
            }
            R.id.tv_change_app -> {
                startActivity(Intent(activity, AppListActivity::class.java))
            }
        }
    }
    
    override fun onDestroy() {
        // This ends the animation begun in onViewCreated and relies on rippleView having been
        // assigned there.
        rippleView.stopRipple()
        super.onDestroy()
    }
}
