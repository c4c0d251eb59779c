/*
 * Scans for Wi-Fi Direct peers, lists them, and lets the user continue once a peer reports a
 * connected state. onCreate builds the views, registers a receiver for four P2P broadcasts and
 * prepares P2pController. If permissions are already held, it schedules repeated peer discovery;
 * otherwise discovery waits for a granted permission result. The receiver fills the device list,
 * enables the next button, stores or clears connection info through ConnectVM, and feeds
 * connectStatus, whose observer can raise a disconnect dialog. onDestroy releases the controller,
 * stops the animation, receiver and scheduler, and disconnects after a delay.
 */
package com.dalnonia.transfer.android

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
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
import com.dalnonia.transfer.android.adapter.DeviceAdapter
import com.dalnonia.transfer.android.send.TransferActivity
import com.dalnonia.transfer.android.vm.ConnectVM
import kotlin.properties.Delegates
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import unnamed.AppSelectionManager
import unnamed.Analytics
import unnamed.BackgroundExecutor
import unnamed.P2pController
import unnamed.PermissionChecker

class WifiScanActivity : BaseActivity(), View.OnClickListener {

    private lateinit var ivLoading: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnNext: Button
    private lateinit var connectVM: ConnectVM
    private lateinit var wifiP2PReceiver: WifiP2PReceiver
    /**
     * Starts empty and receives the current peer list each time the peers-changed broadcast
     * arrives.
     */
    private val adapter = DeviceAdapter(mutableListOf())

    private var loadingAnimator: ObjectAnimator? = null

    /**
     * A single thread means scheduled discovery runs never overlap; shutdownNow in onDestroy
     * cancels further runs.
     */
    private val scheduler: ScheduledExecutorService =  Executors.newSingleThreadScheduledExecutor()

    // Shows the disconnected dialog when this device leaves the connected state
    private var connectStatus: Int by Delegates.observable(WifiP2pDevice.AVAILABLE) { _, old, new ->
        if (old == WifiP2pDevice.CONNECTED && new != WifiP2pDevice.CONNECTED) {
            // The dialog is skipped while the controller reports connecting. For example, a move
            // from CONNECTED to AVAILABLE with isConnecting true shows nothing, and a move from
            // AVAILABLE to CONNECTED never reaches this block.
            if(!P2pController.instance.get().isConnecting()){
                // The dialog goes on whatever activity is current, not necessarily this one, which
                // is why showDisconnectedDialog takes the activity as a parameter.
                showDisconnectedDialog(ICareFoneApp.instance.get()!!.currentActivity()!!)
            }
            // Cleared on every departure from CONNECTED, so one setConnecting(true) suppresses at
            // most one dialog.
            P2pController.instance.get().setConnecting(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_scan)
        initViews()
        registerP2pReceiver()
        // Paired with release in onDestroy, and called before discovery can be scheduled.
        P2pController.instance.get().prepare()

        // Without permissions, discovery starts only from onRequestPermissionsResult.
        if(PermissionChecker.instance.hasPermissions(this)){
            startPeriodicDiscovery();
        }
        connectVM = ViewModelProvider(this)[ConnectVM::class.java]
        Analytics.instance.get().track(this, "Transfer_to_Android", "Send_Home", "")
    }

    override fun onDestroy() {
        P2pController.instance.get().release()
        loadingAnimator?.cancel()
        unregisterP2pReceiver()
        scheduler.shutdownNow()
        // The disconnect runs 1000 ms later on the background executor, after this activity has
        // finished destroying.
        BackgroundExecutor.instance.get().postDelayed({connectVM.disconnect()}, 1000)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_CODE_P2P_PERMISSIONS) {
            // An empty result array does nothing, so discovery stays off.
            if (grantResults.isNotEmpty()) {
                val failedPermissions = mutableListOf<String>()
                // Discovery starts only if every requested permission was granted; two granted and
                // one denied leaves it off.
                for (i in grantResults.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        failedPermissions.add(permissions[i])
                    }
                }
                if (failedPermissions.isEmpty()) {
                    startPeriodicDiscovery();
                }
            }
        }
    }

    private fun startPeriodicDiscovery() {
        // The first run comes after 100 ms, then every 10,000 ms, reusing the shared
        // DiscoveryStarter.
        scheduler.scheduleAtFixedRate(DiscoveryStarter.instance, 100, 10000L, TimeUnit.MILLISECONDS)
    }

    private fun initViews() {
        ivLoading = findViewById(R.id.iv_scan_loading)
        // Turns the loading icon one full rotation every 2000 ms. The linear interpolator keeps
        // the speed constant, and it repeats until onDestroy cancels it.
        loadingAnimator = ObjectAnimator.ofFloat(ivLoading, "rotation", 360F)
        loadingAnimator?.apply {
            duration = 2000
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            start()
        }

        recyclerView = findViewById(R.id.rv_scan_device)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        val notFoundTips = getString(R.string.not_found_tips)
        val retryText = getString(R.string.retry_text)
        // Requires the retry text to appear inside the tips text. If it sits at index 20 with
        // length 5, the span colours characters 20 to 25.
        val start = notFoundTips.indexOf(retryText)
        findViewById<TextView>(R.id.tv_not_found_tips).apply {
            val builder = SpannableStringBuilder()
            builder.append(notFoundTips)
            val color = ForegroundColorSpan(resources.getColor(R.color.light_blue))
            builder.setSpan(color, start, start + retryText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text = builder
        }

        findViewById<ImageButton>(R.id.ib_wifi_scan_back).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ib_wifi_scan_prompt).setOnClickListener(this)

        btnNext = findViewById(R.id.btn_connect_next)
        btnNext.setOnClickListener(this)
    }

    private fun registerP2pReceiver() {
        wifiP2PReceiver = WifiP2PReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        // Registered in onCreate and unregistered in onDestroy, so broadcasts reach this screen
        // for its whole lifetime.
        registerReceiver(wifiP2PReceiver, intentFilter)
    }

    private fun unregisterP2pReceiver(){
        unregisterReceiver(wifiP2PReceiver)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.ib_wifi_scan_back -> onBackPressed()
            R.id.ib_wifi_scan_prompt -> showDiscoverPrompt()
            R.id.btn_connect_next -> {
                // With a selected target the user goes straight to the transfer screen; otherwise
                // to the backup list.
                if(AppSelectionManager.instance.get().currentTarget() != null){
                    openActivity(TransferActivity::class.java)
                } else { openActivity(BackupListActivity::class.java) }
                Analytics.instance.get().track(this, "Transfer_to_Android", "Send_connect_next", "")
            }
        }
    }

    private fun showDisconnectedDialog(n: Activity){
        // Only a FragmentActivity gets the dialog, but the analytics event below is logged in both
        // cases.
        if(n is FragmentActivity) {
            val dialogView = View.inflate(n, R.layout.dialog_wifi_disconnected, null)
            val builder = BaseDialog.Builder(n)
            builder.setView(dialogView)
            val dialog = builder.build()
            dialogView.findViewById<Button>(R.id.btn_disconnected).setOnClickListener {
                dialog.dismiss()
                // When the dialog sits on another screen, the button reopens the scan screen and
                // closes that one; on this screen it only dismisses.
                if(n !is WifiScanActivity) {
                    openActivity(WifiScanActivity::class.java)
                    n.finish()
                }
            }
            // Not cancelable, so only the button closes it.
            dialog.setCancelable(false)
            dialog.show()
        }
        Analytics.instance.get().track(this, "Transfer_to_Android", "Send_connect_state", "disconnect")
    }

    private fun showDiscoverPrompt(){
        val dialogView = View.inflate(this, R.layout.dialog_discover_prompt, null)
        val builder = BaseDialog.Builder(this)
        builder.setView(dialogView)
        val dialog = builder.build()
        dialogView.findViewById<Button>(R.id.btn_prompt_ok).setOnClickListener(PromptOkClickListener(dialog))
        dialog.show()
        Analytics.instance.get().track(this, "Transfer_to_Android", "Send_tips_click", "")
    }

    private class PromptOkClickListener(private val dialog: BaseDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    /**
     * A single companion instance is handed to the scheduler, so every periodic run shares it.
     */
    private class DiscoveryStarter : Runnable {
        override fun run() {
            P2pController.instance.get().discoverPeers(DiscoveryActionListener())
        }

        companion object{
            val instance = DiscoveryStarter()
        }
    }

    /**
     * Both callbacks are empty, so the outcome of each discovery request is ignored; found peers
     * arrive through the peers-changed broadcast instead.
     */
    private class DiscoveryActionListener : WifiP2pManager.ActionListener{
        override fun onFailure(reason: Int) {
        }

        override fun onSuccess() {
        }

    }

    /**
     * Inner so it can reach the adapter, btnNext and connectVM of this activity.
     */
    inner class WifiP2PReceiver : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                }
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    // The extra is unwrapped with !!, so a broadcast without a device list throws
                    // here.
                    val deviceList = intent.getParcelableExtra<WifiP2pDeviceList>(WifiP2pManager.EXTRA_P2P_DEVICE_LIST)!!
                    adapter.M(deviceList.deviceList.toList())
                    var isEnabled = false
                    // Next is enabled if any peer is CONNECTED. For example, AVAILABLE then
                    // CONNECTED enables it, while an empty list disables it.
                    for (device in deviceList.deviceList){
                        if(device.status == WifiP2pDevice.CONNECTED){
                            isEnabled = true
                            break
                        }
                    }
                    btnNext.isEnabled = isEnabled
                }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    val info = intent.getParcelableExtra<WifiP2pInfo>(WifiP2pManager.EXTRA_WIFI_P2P_INFO)!!
                    // A formed group stores connection info built from this broadcast with a null
                    // second argument; any other state disconnects through the view model.
                    if(info.groupFormed) {
                        AppSelectionManager.instance.get().setP2pInfo(connectVM.buildConnectInfo(info, null))
                    } else {
                        connectVM.disconnect()
                    }
                }
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    val device = intent.getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)!!
                    val data = AppSelectionManager.instance.get()
                    // The shared selection manager gets the status first, then connectStatus,
                    // whose observer may show the disconnect dialog.
                    data.updateStatus(device.status)
                    connectStatus = device.status
                }
            }
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out the P2P permission request.
         */
        private const val REQ_CODE_P2P_PERMISSIONS = 565
    }
}
