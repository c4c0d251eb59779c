/*
 * Shows a live list of nearby Wi‑Fi Direct peers and lets the user continue to the backup list
 * once the connection state allows it. onCreate builds the views, starts observing the
 * ScanViewModel status, registers the WifiP2PReceiver, closes any open socket and then starts
 * discovery if permissions are held. The receiver pushes peer lists into DeviceAdapter, stores
 * this device's status in AppPrefs, and on connection changes either hands the group info to the
 * view model or disconnects and disables Next. Next's enabled state follows the observed status.
 * scanViewModel is assigned in observeScanState, so that call must come before the receiver is
 * registered or the view model is used, and onDestroy undoes the setup.
 */
package com.dalnonia.transfer.android.scan

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.ICareFoneApp
import com.dalnonia.transfer.R
import com.dalnonia.transfer.android.BackupListActivity
import com.dalnonia.transfer.android.adapter.DeviceAdapter
import com.dalnonia.transfer.android.scan.vm.ScanViewModel
import com.dalnonia.transfer.common.widget.CustomizeDialog
import unnamed.Analytics
import unnamed.AppPrefs
import unnamed.DialogHelper
import unnamed.FileLogger
import unnamed.PermissionChecker
import unnamed.PlatformType

/**
 * Acts as the click listener for the back, prompt and Next buttons, routing them by view id in
 * onClick.
 */
class WifiScanActivity : BaseActivity(), View.OnClickListener {
    lateinit var ivLoading: ImageView
    /**
     * Created in initViews; the receiver reaches it through a safe call, so a broadcast before
     * initViews would be ignored.
     */
    var deviceAdapter: DeviceAdapter? = null
    lateinit var recyclerView: RecyclerView
    /**
     * Kept so onDestroy can cancel the infinitely repeating spin animation.
     */
    var loadingAnimator: ObjectAnimator? = null
    /**
     * The same instance must be passed to unregisterReceiver in onDestroy.
     */
    var wifiP2PReceiver: WifiP2PReceiver? = null
    /**
     * Reading this before observeScanState assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var scanViewModel: ScanViewModel
    lateinit var btnNext: Button

    private fun observeScanState() {
        // ViewModelProvider scoped to this activity returns the same instance across configuration
        // changes.
        scanViewModel = ViewModelProvider(this).get<ScanViewModel>(
            ScanViewModel::class.java
        )
        scanViewModel.status
            .observe(
                this
            ) { status: Int? ->
                btnNext!!.isEnabled =
                    status == 4 || status == 3
                // Each emission of status 1 shows a new failure dialog.
                if (status == 1) {
                    val d = supportFragmentManager
                    CustomizeDialog.newInstance(
                        getString(R.string.device_status_FAILED),
                        getString(R.string.wifip2p_connect_failed_content)
                    ).show(d, null)
                }
            }
    }

    private fun initViews() {
        ivLoading = findViewById<ImageView>(R.id.iv_scan_loading)
        // One full turn every 2000 ms, with a linear interpolator so the speed stays constant,
        // repeated without end.
        val loadingAnimator: ObjectAnimator = ObjectAnimator.ofFloat(
            ivLoading, "rotation", 360f
        ).setDuration(2000)
        loadingAnimator.setInterpolator(LinearInterpolator())
        loadingAnimator.setRepeatCount(ValueAnimator.INFINITE)
        loadingAnimator.start()
        // The local shadows the field, so it is copied here for onDestroy to cancel.
        this.loadingAnimator = loadingAnimator
        recyclerView = findViewById<RecyclerView>(R.id.rv_scan_device)
        // Starts empty; peers arrive only through WIFI_P2P_PEERS_CHANGED_ACTION.
        deviceAdapter = DeviceAdapter(ArrayList<WifiP2pDevice>())
        recyclerView.setAdapter(deviceAdapter)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        val tips = getString(R.string.not_found_tips)
        val retry = getString(R.string.retry_text)
        // Finds the retry text inside the tips so that only that substring is coloured. For
        // example, with tips "Not found? Retry" and retry "Retry", the span covers 11 to 16.
        val ixLeft: Int = tips.indexOf(retry)
        val tvNotFound = findViewById<TextView>(R.id.tv_not_found_tips)
        val builder = SpannableStringBuilder()
        builder.append(tips)
        val colorSpan = ForegroundColorSpan(
            tvNotFound.getResources().getColor(R.color.light_blue)
        )
        // Exclusive on both ends, so text inserted at either edge does not take the colour.
        builder.setSpan(colorSpan, ixLeft, ixLeft + retry.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvNotFound.setText(builder)

        findViewById<ImageButton>(R.id.ib_wifi_scan_back).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ib_wifi_scan_prompt).setOnClickListener(this)
        btnNext = findViewById<Button>(R.id.btn_connect_next)
        btnNext!!.setOnClickListener(this)
    }

    private fun registerWifiP2pReceiver() {
        wifiP2PReceiver = WifiP2PReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        // Newer API levels take an explicit exported flag, and there this receiver is registered
        // as not exported.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wifiP2PReceiver, intentFilter)
        } else {
            registerReceiver(wifiP2PReceiver, intentFilter, RECEIVER_NOT_EXPORTED)
        }
    }

    /**
     * Inner so it can reach the activity's adapter, view model and Next button.
     */
    inner class WifiP2PReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val action = intent?.getAction()
            if (intent == null || action == null) return
            when (action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    FileLogger.log("onReceive: " + intent)
                }

                // Replaces the adapter contents with the full current peer list; a missing extra
                // passes null to setList.
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    val wifiP2pDeviceList =
                        intent.getParcelableExtra<WifiP2pDeviceList?>(WifiP2pManager.EXTRA_P2P_DEVICE_LIST)
                    val deviceList = wifiP2pDeviceList?.getDeviceList()?.toMutableList()
                    deviceAdapter?.setList(deviceList)
                }

                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    FileLogger.log("onReceive: " + intent)
                    val device =
                        intent.getParcelableExtra<WifiP2pDevice?>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                            ?: return
                    // Persists this device's latest status so it can be read outside this
                    // receiver.
                    AppPrefs.getLazyInstance().saveDeviceStatus(this@WifiScanActivity, device.status)
                }

                // Every connection change clears canRetry at the end, whether or not a group
                // formed.
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    val p2pInfo =
                        intent.getParcelableExtra<WifiP2pInfo?>(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
                    FileLogger.log("onReceive: intent:" + intent + "--p2pInfo:" + p2pInfo)
                    // A formed group means the connection succeeded
                    if (p2pInfo!!.groupFormed!!) {
                        // Only a formed group passes its info to the view model to open the
                        // socket.
                        scanViewModel.connectSocket(p2pInfo)
                    } else {
                        // The dialog appears only while the adapter's canRetry flag is set. The
                        // flag is cleared below, so repeated disconnect broadcasts show it at most
                        // once until the adapter sets it again.
                        if (deviceAdapter?.canRetry == true) {
                            val app = ICareFoneApp.getInstance()!!
                            // The dialog is shown over whatever activity the app reports as
                            // current, which may be a screen other than this one.
                            val activity = app.getCurrentActivity()
                            showDisconnectedDialog(activity!!)
                        }

                        scanViewModel.disconnect()
                        btnNext!!.isEnabled = false
                    }
                    deviceAdapter?.canRetry = false
                }
            }
        }
    }

    private fun showDisconnectedDialog(activity: Activity) {
        // Closes any dialog the base class is showing so that dialogs do not stack.
        dismissDialog()
        // Only a FragmentActivity gets the dialog, but the analytics event is logged in either
        // case.
        if (activity is FragmentActivity) {
            val dialogView = View.inflate(activity, R.layout.dialog_wifi_disconnected, null)
            val dialog = BaseDialog.Builder(activity).setView(dialogView).build()
            dialogView.findViewById<Button>(R.id.btn_disconnected)
                .setOnClickListener(View.OnClickListener { v: View? ->
                    onDisconnectedButtonClick(
                        dialog,
                        activity,
                        v
                    )
                })
            // Not cancelable, so only its button closes it.
            dialog.setCancelable(false)
            dialog.show()
        }
        Analytics.logFunctionEvent(this, PlatformType.Android, "Transfer_NoConnect", "")
    }

    private fun onDisconnectedButtonClick(dialog: BaseDialog, activity: Activity, v: View?) {
        dialog.dismiss()
        // If the dialog sits on another screen, that screen is replaced by a fresh scan activity;
        // on this activity the dialog is only dismissed.
        if (activity !is WifiScanActivity) {
            val intent = Intent(activity, WifiScanActivity::class.java)
            activity.startActivity(intent)
            activity.finish()
        }
    }

    /**
     * Explains what to do when no device is found and logs the Send_NoDevice event each time it
     * opens.
     */
    private fun showDiscoverPrompt() {
        val view = View.inflate(this, R.layout.dialog_discover_prompt, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()
        val btnOk = view.findViewById<Button>(R.id.btn_prompt_ok)
        btnOk.setOnClickListener(View.OnClickListener { v: View? ->
            onPromptOkClick(
                dialog,
                v
            )
        })
        dialog.show()
        Analytics.logFunctionEvent(this, PlatformType.Android, "Send_NoDevice", "")
    }

    private fun onPromptOkClick(dialog: BaseDialog, v: View?) {
        dialog.dismiss()
    }

    override fun onClick(v: View?) {
        when (v?.getId()) {
            R.id.ib_wifi_scan_back -> {
                onBackPressed()
            }

            R.id.ib_wifi_scan_prompt -> {
                showDiscoverPrompt()
            }

            R.id.btn_connect_next -> {
                // Reachable only while the status observer has enabled Next.
                launchActivity(BackupListActivity::class.java)
                Analytics.logFunctionEvent(this, PlatformType.Android, "Send_Click", "")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_scan)
        initViews()
        // Must run before registerWifiP2pReceiver and closeSocket, because both depend on
        // scanViewModel.
        observeScanState()
        registerWifiP2pReceiver()
        // Closes any leftover socket before a new discovery starts.
        scanViewModel.closeSocket()
        // Without permissions, discovery waits for onRequestPermissionsResult to report that all
        // were granted.
        if (PermissionChecker.hasPermissions(this)) {
            scanViewModel.startDiscovery()
        }
        Analytics.logFunctionEvent(this, PlatformType.Android, "Send_View", "")
    }

    override fun onDestroy() {
        // Tears down in reverse: it stops the animation and discovery, unregisters the receiver,
        // then disconnects.
        loadingAnimator?.cancel()
        scanViewModel.stopDiscovery()
        unregisterReceiver(wifiP2PReceiver)
        scanViewModel.disconnect()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Handles only request code 565 and ignores all others.
        if (requestCode == 565) {
            // An empty result array leaves everything unchanged.
            if (grantResults.isNotEmpty()) {
                val notGrantedPermission: MutableList<String?> =
                    ArrayList()
                for (i in grantResults.indices) {
                    // Any non-zero value means not granted, because PERMISSION_GRANTED is 0.
                    if (grantResults[i] != 0) {
                        notGrantedPermission.add(permissions[i])
                    }
                }
                // Discovery starts only when every permission was granted. For example, results
                // [0, -1] leave one denied, so the settings dialog opens instead.
                if (notGrantedPermission.isEmpty()) {
                    scanViewModel.startDiscovery()
                } else {
                    DialogHelper.showPermissionSettingDialog(this)
                    Analytics.logFunctionEvent(this, PlatformType.Android, "Send_Read", "")
                }
            }
        }
    }
}
