/*
 * Wraps the Android Wi-Fi Direct manager in a process-wide singleton. The init block opens one
 * channel on the main looper, and every operation passes that channel to the manager.
 * discoverPeers and connect first check the runtime permission the platform level requires and
 * return silently when it is missing. Only a successful group removal is recorded, through
 * groupRemoved; the other listener results are ignored.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import com.dalnonia.transfer.ICareFoneApp

object  WifiP2pHelper {
    /**
     * Because of !!, a null app instance throws while this object is being initialized.
     */
    private val app: ICareFoneApp = ICareFoneApp.getInstance()!!
    /**
     * Null when the service is unavailable, in which case every manager call below is skipped
     * through ?.
     */
    private val manager: WifiP2pManager? = app.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?
    private var channel: WifiP2pManager.Channel? = null
    private var reconnecting = false
    var callback: ConnectionManager? = null
    /**
     * Set by RemoveGroupListener on success and never cleared in this object.
     */
    var groupRemoved = false
    fun discoverPeers(listener: WifiP2pManager.ActionListener) {
        // Above S_V2 (API 32) the NEARBY_WIFI_DEVICES permission is required; older levels check
        // fine location instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        } else if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        manager?.discoverPeers(channel, listener)
    }

    fun connect(device: WifiP2pDevice, listener: WifiP2pManager.ActionListener) {
        // Both requests are asynchronous and are issued before the permission check, so they are
        // sent even when the connect itself is skipped.
        cancelConnect()
        removeGroup()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        } else {
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }
        manager?.connect(channel, WifiP2pConfig().apply {
            deviceAddress = device.deviceAddress
            // PBC selects push-button WPS setup, so no PIN is exchanged.
            wps.setup = WpsInfo.PBC
        }, listener)
    }

    fun disconnectAll() {
        stopPeerDiscovery()
        removeGroup()
    }

    fun cancelConnect() {
        manager?.cancelConnect(channel, CancelConnectListener())
    }

    fun removeGroup() {
        manager?.removeGroup(channel, RemoveGroupListener())
    }

    fun stopPeerDiscovery() {
        manager?.stopPeerDiscovery(channel, StopDiscoveryListener())
    }

    fun resetPeers() {
        // Any exception thrown while issuing the two requests is only printed; results delivered
        // later to the listeners are unaffected.
        try {
            removeGroup()
            stopPeerDiscovery()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private class CancelConnectListener : WifiP2pManager.ActionListener {
        override fun onSuccess() {
        }

        override fun onFailure(reason: Int) {
        }

    }

    private class RemoveGroupListener : WifiP2pManager.ActionListener {
        override fun onSuccess() {
            groupRemoved = true
        }

        override fun onFailure(reason: Int) {
        }

    }

    private class StopDiscoveryListener : WifiP2pManager.ActionListener {
        override fun onSuccess() {
        }

        override fun onFailure(reason: Int) {
        }

    }

    init {
        // When manager is null the channel stays null and no listener is registered.
        channel = manager?.initialize(app, Looper.getMainLooper(), object : WifiP2pManager.ChannelListener {
            // Re-initialises the channel a single time after it is lost.
            override fun onChannelDisconnected() {
                // The new channel reuses this listener, and reconnecting is never cleared, so
                // later losses do nothing.
                if (!reconnecting) {
                    reconnecting = true
                    channel = manager?.initialize(app, Looper.getMainLooper(), this)
                }
            }

        })
    }
}
