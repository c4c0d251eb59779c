/*
 * Runs the receiving side of a Wi-Fi Direct transfer. It keeps the screen on, starts peer
 * discovery once permissions are present, and shows exactly one of three stacked views: connect,
 * uninstall or complete. The inner broadcast receiver tracks this device's P2P status and asks the
 * view model to open or drop the socket as the group forms or breaks. The view model's status and
 * success LiveData then install the install-check and download callbacks that switch views.
 * deviceStatus and transferDone are shared by the receiver, the buttons and back handling to
 * decide whether leaving needs a confirmation dialog.
 */
package com.dalnonia.transfer.android.receive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.android.receive.vm.ReceiveViewModel
import com.dalnonia.transfer.common.permission.AuthPermissionActivity
import com.dalnonia.transfer.main.MainActivity
import unnamed.Analytics
import unnamed.DialogHelper
import unnamed.FileLogger
import unnamed.MessageStoreWriter
import unnamed.PermissionChecker
import unnamed.Platform
import unnamed.ScreenBrightness
import unnamed.WifiP2pHelper

class WifiReceiveActivity : BaseActivity() {

    /**
     * Set to true only by the download completion callback, on failure as well as on success. Once
     * true, back and exit no longer ask for confirmation.
     */
    private var transferDone = false

    private lateinit var connectView: ReceiveConnectView
    private lateinit var uninstallView: ReceiveUninstallView
    private lateinit var completeView: ReceiveCompleteView

    private lateinit var receiver: WifiP2PReceiver
    /**
     * Last status reported by the this-device broadcast. It starts as AVAILABLE, so leaving before
     * any broadcast arrives needs no dialog.
     */
    private var deviceStatus = WifiP2pDevice.AVAILABLE
    /**
     * Request code passed when opening the storage authorization screen.
     */
    private val authRequestCode = 295

    private lateinit var viewModel: ReceiveViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on for as long as this window is shown, separately from the brightness
        // handling during the receive stage.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_wifi_receive)

        // Must run before the receiver is registered, because the device-change handler writes to
        // connectView, and a lateinit view that has not been set would throw.
        bindViews()

        // 注册wifi p2p 监听
        registerWifiReceiver()

        // 已有所需权限时发现设备
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without the permission, discovery waits for the result of request 565 or for the
            // retry button.
            if (PermissionChecker.hasNearbyDevicesPermission(this)) discoverPeers()
        } else {
            if (PermissionChecker.hasLocationPermission(this)) discoverPeers()
        }

        // Android11+ 缺少权限时打开授权页
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The authorization screen is opened only on Android 11 and later, and only when the
            // storage check fails.
            if (!PermissionChecker.hasStoragePermission(this))
                startActivityForResult(
                    Intent(this, AuthPermissionActivity::class.java),
                    authRequestCode
                )
        }

        // viewModel is assigned here. onDestroy and the receiver's connection handling both depend
        // on it.
        observeViewModel()

        Analytics.logEvent(this, Platform.Android, "Receive_View", "")
    }

    override fun onDestroy() {
        // Clears the helper's peer state, stops broadcasts and then closes the view model's
        // connection before the activity is torn down.
        WifiP2pHelper.resetPeers()
        unregisterReceiver(receiver)
        viewModel.disconnect()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // From the uninstall view, back returns to the connect view instead of leaving. Otherwise
        // it leaves directly unless the device is connected and the transfer is unfinished, in
        // which case the dialog is shown with toMainScreen set to false.
        if (uninstallView.visibility == View.VISIBLE) {
            showViewFor(connectView)
        } else {
            if (deviceStatus != WifiP2pDevice.CONNECTED || transferDone) {
                super.onBackPressed()
            } else {
                showBackDialog(false)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 565 is handled. For example, permissions [A, B] with results [GRANTED,
        // DENIED] collect [B], so the settings dialog opens instead of discovery. An empty result
        // array does nothing.
        if (requestCode == 565) {
            if (grantResults.isNotEmpty()) {
                val ungranted = ArrayList<String>()
                grantResults.forEachIndexed { index, ret ->
                    if (ret != PackageManager.PERMISSION_GRANTED) ungranted.add(permissions[index])
                }

                if (ungranted.isEmpty()) {
                    discoverPeers()
                } else {
                    DialogHelper.showPermissionSettingDialog(this)
                }
            }
        }
    }

    private fun bindViews() {
        // Routed through onBackPressed so the header button follows the same leave rules as the
        // system back key.
        findViewById<ImageButton>(R.id.ib_wifi_receive_back).setOnClickListener { onBackPressed() }

        connectView = findViewById(R.id.receive_connect_view)
        uninstallView = findViewById(R.id.receive_uninstall_view)
        completeView = findViewById(R.id.receive_complete_view)

        connectView.findViewById<Button>(R.id.btn_connect_retry).setOnClickListener {
            // Retry simply restarts discovery. The discovery listener ignores failures, so the
            // user can press it again.
            discoverPeers()

            Analytics.logEvent(this, Platform.Android, "Receive_Retry", "")
        }
        connectView.findViewById<Button>(R.id.btn_connect_dropout).setOnClickListener {
            // Mid-transfer while connected, the exit asks first and then goes to MainActivity.
            // Otherwise it goes there at once.
            if (deviceStatus == WifiP2pDevice.CONNECTED && !transferDone) {
                showBackDialog(true)
            } else {
                launchActivity(MainActivity::class.java)
                finish()
            }

            Analytics.logEvent(this, Platform.Android, "Receive_Exit", "")
        }

        completeView.findViewById<Button>(R.id.btn_complete_dropout).setOnClickListener {
            // Opens MainActivity and finishes this activity.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // The connect view is the initial screen.
        showViewFor(connectView)
    }

    private fun observeViewModel() {
        // The ViewModelProvider is scoped to this activity.
        viewModel = ViewModelProvider(this)[ReceiveViewModel::class.java]

        viewModel.status.observe(this) {
            // Only status value 1 installs the callbacks and logs the success event. Every other
            // value is ignored.
            if (it == 1) {
                // Called for each app-type request of the sender: true while the target app is
                // still installed on this phone.
                viewModel.setOnConnectionChange { installed ->
                    runOnUiThread {
                        if (installed) {
                            showViewFor(uninstallView)
                        } else {
                            // The app is gone: back to the connect view, and the download
                            // callbacks are registered there.
                            showViewFor(connectView)
                            // Download callbacks are registered again each time the install-check
                            // callback reports false.
                            viewModel.setOnDownload(this, object : MessageStoreWriter.CallbackAdapter() {
                                override fun onCompletionChanged(fail: Boolean) {
                                    // Written on the callback's thread, before the UI work is
                                    // posted.
                                    transferDone = true
                                    runOnUiThread {
                                        // A receive that fell short of the announced size shows
                                        // the failed status instead of the complete view.
                                        if (fail) {
                                            showViewFor(connectView)
                                            connectView.setStatus(WifiP2pDevice.FAILED)
                                        } else {
                                            showViewFor(completeView)
                                        }
                                        // Brightness is reset after the transfer ends, whether it
                                        // failed or completed.
                                        ScreenBrightness.resetBrightness(this@WifiReceiveActivity)
                                    }
                                }

                                override fun onFileSize(size: Long) {
                                    runOnUiThread {
                                        // 进入接收阶段后设备屏幕保持恒亮
                                        ScreenBrightness.enableKeepScreenOn(this@WifiReceiveActivity)

                                        // 设备接收阶段，点击android区域熄屏2秒，软件屏幕调至最亮
                                        findViewById<LinearLayout>(R.id.receive_android_ll).setOnClickListener {
                                            ScreenBrightness.resetBrightness(
                                                this@WifiReceiveActivity
                                            )
                                            // Each tap posts its own delayed call, so
                                            // keep-screen-on is re-applied 2000 ms after every
                                            // tap.
                                            Handler(Looper.getMainLooper()).postDelayed({
                                                ScreenBrightness.enableKeepScreenOn(this@WifiReceiveActivity)
                                            }, 2000)
                                        }
                                    }
                                }

                                // Brightness is reset when the download starts.
                                override fun onStart() {
                                    runOnUiThread {
                                        ScreenBrightness.resetBrightness(this@WifiReceiveActivity)
                                    }
                                }

                            })
                        }
                    }
                }
                // Logged every time status emits 1, so repeated emissions log repeatedly.
                Analytics.logEvent(this, Platform.Android, "Receive_Success", "")
            }
        }

        viewModel.success.observe(this) {
            // Comparing with true also skips a null value. Success triggers the view model's
            // uninstall reply.
            if (it == true) {
                viewModel.replyUninstall()
            }
        }
    }

    private fun registerWifiReceiver() {
        receiver = WifiP2PReceiver()
        val intentFilter = IntentFilter().apply {
            // Wifi状态
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            //对等网络连接变化
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            // 本设备的状态信息
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // send to it, while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter)
        } else {
            registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED)
        }
    }

    private fun discoverPeers() {
        // Both results are ignored, so a failed discovery gives no feedback on screen.
        WifiP2pHelper.discoverPeers(object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
            }

            override fun onFailure(reason: Int) {
                // 重试机制，将会由界面按钮驱动
            }

        })
    }

    private fun showViewFor(view: View) {
        // The branch is chosen by view type, so exactly one of the three views is visible
        // afterwards. A view of any other type changes nothing.
        when (view) {
            is ReceiveConnectView -> {
                connectView.visibility = View.VISIBLE
                uninstallView.visibility = View.GONE
                completeView.visibility = View.GONE
            }

            is ReceiveUninstallView -> {
                connectView.visibility = View.GONE
                uninstallView.visibility = View.VISIBLE
                completeView.visibility = View.GONE
            }

            is ReceiveCompleteView -> {
                connectView.visibility = View.GONE
                uninstallView.visibility = View.GONE
                completeView.visibility = View.VISIBLE
            }

        }
    }

    /**
     * toMainScreen is true from the exit button and false from back. Confirming always finishes
     * this activity, and launches MainActivity only in the first case.
     */
    private fun showBackDialog(toMainScreen: Boolean) {
        val contentView = View.inflate(this, R.layout.dialog_wifi_receive_back, null)
        val dialog = BaseDialog.Builder(this)
            .setView(contentView)
            .build()

        contentView.findViewById<TextView>(R.id.btn_wifi_receive_back_no).setOnClickListener {
            dialog.dismiss()
        }

        contentView.findViewById<TextView>(R.id.btn_wifi_receive_back_yes).setOnClickListener {
            dialog.dismiss()
            if (toMainScreen) {
                launchActivity(MainActivity::class.java)
            }
            finish()
        }

        dialog.showDialog()
    }

    inner class WifiP2PReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            FileLogger.log("onReceive: $intent")
            // A null intent is ignored.
            if (intent == null) return
            when (intent.action) {
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    val extra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)
                    // Only the disabled state shows a toast. Every other Wi-Fi state change is
                    // only logged.
                    if (extra == WifiManager.WIFI_STATE_DISABLED) {
                        // wifi disable
                        Toast.makeText(this@WifiReceiveActivity, R.string.wifi_disable, Toast.LENGTH_LONG).show()
                    }
                }
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    onDeviceChanged(intent)
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    onConnectionChanged(intent)
                }
            }
        }

        // 本设备信息变更
        private fun onDeviceChanged(intent: Intent) {
            val device = intent.getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
            FileLogger.log("onReceive: $device")
            // The !! throws if the broadcast carries no device extra. The new status is copied
            // into the connect view so its displayed state follows the P2P status.
            deviceStatus = device!!.status
            connectView.setStatus(deviceStatus)
        }

        private fun onConnectionChanged(intent: Intent) {
            val info = intent.getParcelableExtra<WifiP2pInfo>(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
            FileLogger.log("onReceive: $info")
            // The !! throws if the extra is missing. A formed group opens the socket with the
            // group info, and a lost group disconnects, so the connection follows the P2P group.
            val formed = info!!.groupFormed
            if (formed) {
                // 由该状态得出是否已连接设备
                viewModel.connectSocket(info)
            } else {
                viewModel.disconnect()
            }
        }
    }

}
