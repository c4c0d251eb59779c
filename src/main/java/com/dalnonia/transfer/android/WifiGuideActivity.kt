/*
 * Entry screen for Wi-Fi transfer. The start button checks that both Wi-Fi and GPS are on, shows a
 * toast naming whatever is off, and otherwise opens a dialog to choose receiving
 * (WifiReceiveActivity) or sending (WifiScanActivity). Opening that dialog also points FileLogger
 * at a log file in the app's external files directory. View and click events go to Analytics
 * throughout.
 */
package com.dalnonia.transfer.android

import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.android.receive.WifiReceiveActivity
import com.dalnonia.transfer.android.scan.WifiScanActivity
import unnamed.Analytics
import unnamed.AppPrefs
import unnamed.ButtonHelper
import unnamed.FileLogger
import unnamed.MessengerType
import unnamed.Platform

class WifiGuideActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer2_android)

        findViewById<ImageButton>(R.id.ib_wifi_connect_back).setOnClickListener { onBackPressed() }

        // Checks run in a fixed order, so two switches off give one combined message. For example,
        // Wi-Fi off with GPS on shows only wifi_disable. The click event is logged whatever the
        // outcome.
        findViewById<Button>(R.id.btn_start_wifi_connect).setOnClickListener {
            // 检查wifi和gps开关
            val wifiManager =
                applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            val locationManager =
                getSystemService(LOCATION_SERVICE) as LocationManager
            if (!wifiManager.isWifiEnabled && !locationManager.isProviderEnabled(
                    LocationManager.GPS_PROVIDER
                )
            ) {
                val wifiAndGps: String =
                    getString(R.string.wifi_and_gps_disable)
                showToastMessage(wifiAndGps)
            } else if (!wifiManager.isWifiEnabled) {
                val wifi: String = getString(R.string.wifi_disable)
                showToastMessage(wifi)
            } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                val gps: String = getString(R.string.gps_disable)
                showToastMessage(gps)
            } else {
                showDeviceTypeDialog()
            }
            Analytics.logFunctionEvent(this@WifiGuideActivity,
                Platform.Android,
                "Wifi_Click",
                "")
        }

        val sendApp: String? = AppPrefs.lazyInstance.getSendApp(
            this
        )
        if (sendApp == MessengerType.WhatsApp.appName) {
        } else if (sendApp == MessengerType.WABusiness.appName) {
        } else if (sendApp == MessengerType.GBWhatsApp.appName) {
        }
        Analytics.logFunctionEvent(this,
            Platform.Android,
            "Wifi_View",
            "")


        // appsFlyer上传事件
        Analytics.logAppsFlyerEvent(this,
            "android_android_start")
    }

    private fun showDeviceTypeDialog() {
        val deviceTypeView: View =
            View.inflate(this, R.layout.dialog_choose_device_type, null)
        val dialog: BaseDialog = BaseDialog.Builder(this)
            .setView(deviceTypeView)
            .build()

        // Only the receive button is styled through ButtonHelper; the send button keeps its layout
        // styling.
        deviceTypeView.findViewById<Button>(R.id.btn_device_receive).apply {
            ButtonHelper.styleButton(this@WifiGuideActivity, this)
            setOnClickListener {
                dialog.dismiss()
                launchActivity(WifiReceiveActivity::class.java)

                // Wi-Fi连接接收点击
                Analytics.logFunctionEvent(this@WifiGuideActivity,
                    Platform.Android,
                    "Wifi_ReceiveClick",
                    "")
            }
        }

        deviceTypeView.findViewById<Button>(R.id.btn_device_send).setOnClickListener {
            dialog.dismiss()
            launchActivity(WifiScanActivity::class.java)

            // Wi-Fi发送点击
            Analytics.logFunctionEvent(this@WifiGuideActivity,
                Platform.Android,
                "Wifi_SendClick",
                "")

        }
        // The logger is initialised after the dialog is shown, and again each time the dialog
        // opens.
        dialog.showDialog()

        // 初始化日志记录
        val fileLogger: FileLogger = FileLogger
        // getExternalFilesDir(null) is app-specific external storage, so the log lands at <that
        // dir>/log/wifip2p.log and needs no storage permission.
        val logFile: String =
            getExternalFilesDir(null)!!.absolutePath + "/log/wifip2p.log"
        fileLogger.initFileLogger(logFile)
    }

}
