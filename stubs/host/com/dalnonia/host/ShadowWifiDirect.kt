// Stand-in for Wi-Fi Direct (android.net.wifi.p2p.WifiP2pManager) under Robolectric, whose own
// shadow lacks discoverPeers, stopPeerDiscovery and cancelConnect. The other phone is this same
// app started again in a second JVM; the two stand-ins talk over a loopback TCP port.
//
// Settings (system properties) of each JVM:
//   transfer.p2p.port   the port this phone's stand-in listens on while it is discoverable
//   transfer.p2p.peer   host:port where the other phone's stand-in listens
//   transfer.p2p.owner  true on the phone that becomes group owner (it opens the app's server
//                       socket), false on the other one
//   transfer.p2p.name   this phone's device name (default "Android <port>")
package com.dalnonia.host

import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class ShadowWifiDirect : ShadowWifiP2pManager() {

    /**
     * Makes this phone discoverable and asks the peer's stand-in for its name. As on a phone, the
     * peer list is broadcast when a discovery starts and when it changes, not on every call.
     */
    @Implementation
    protected fun discoverPeers(c: WifiP2pManager.Channel?, listener: WifiP2pManager.ActionListener?) {
        val started = Link.listen()
        thread(name = "p2p discover") {
            val peerName = Link.request("HELLO")
            Link.onMain {
                val changed = peerName != null && peerName != Link.peer
                if (peerName != null) Link.peer = peerName
                if (started || changed) Link.sendPeers()
                listener?.onSuccess()
            }
        }
    }

    @Implementation
    protected fun stopPeerDiscovery(c: WifiP2pManager.Channel?, listener: WifiP2pManager.ActionListener?) {
        Link.close()
        Link.onMain { listener?.onSuccess() }
    }

    /** Connections complete at once here, so there is never one to cancel. */
    @Implementation
    protected fun cancelConnect(c: WifiP2pManager.Channel?, listener: WifiP2pManager.ActionListener?) {
        Link.onMain { listener?.onSuccess() }
    }

    /** Invites the peer; when it accepts, both phones report the formed group. */
    @Implementation
    override fun connect(c: WifiP2pManager.Channel?, config: WifiP2pConfig?, listener: WifiP2pManager.ActionListener?) {
        thread(name = "p2p connect") {
            val answer = Link.request("CONNECT ${Link.name}")
            Link.onMain {
                if (answer == "OK") {
                    listener?.onSuccess()
                    Link.groupFormed()
                } else {
                    listener?.onFailure(WifiP2pManager.ERROR)
                }
            }
        }
    }

    /**
     * Leaving a formed group tells the peer, and both phones report the group gone. (Robolectric's
     * own removeGroup answers through a handler it drops between tests, while the app keeps its
     * channel for the whole process.)
     */
    @Implementation
    override fun removeGroup(c: WifiP2pManager.Channel?, listener: WifiP2pManager.ActionListener?) {
        if (Link.inGroup) {
            thread(name = "p2p leave") { Link.request("LEAVE") }
            Link.onMain { Link.groupRemoved() }
        }
        Link.onMain { listener?.onSuccess() }
    }

    /** The state of this phone's link to the other one. */
    internal object Link {
        private val port: Int get() = System.getProperty("transfer.p2p.port", "0").toInt()
        val name: String get() = System.getProperty("transfer.p2p.name") ?: "Android $port"
        private val isOwner: Boolean get() = System.getProperty("transfer.p2p.owner", "false").toBoolean()
        private val peerAddress: String? get() = System.getProperty("transfer.p2p.peer")

        @Volatile
        var peer: String? = null
        @Volatile
        var inGroup = false
        private var server: ServerSocket? = null

        /** Answers the peer's HELLO, CONNECT and LEAVE, one line each, while discoverable; true when it starts. */
        @Synchronized
        fun listen(): Boolean {
            if (server != null || port == 0) return false
            val socket = ServerSocket()
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            server = socket
            thread(name = "p2p listen", isDaemon = true) {
                while (!socket.isClosed) {
                    try {
                        socket.accept().use { client ->
                            val line = BufferedReader(InputStreamReader(client.getInputStream())).readLine() ?: return@use
                            val reply = when {
                                line == "HELLO" -> name
                                line.startsWith("CONNECT ") -> {
                                    val from = line.removePrefix("CONNECT ")
                                    onMain {
                                        peer = from
                                        groupFormed()
                                    }
                                    "OK"
                                }
                                line == "LEAVE" -> {
                                    onMain { if (inGroup) groupRemoved() }
                                    "OK"
                                }
                                else -> "?"
                            }
                            client.getOutputStream().write("$reply\n".toByteArray())
                        }
                    } catch (e: Exception) {
                        // closed while waiting, or the peer hung up
                    }
                }
            }
            return true
        }

        @Synchronized
        fun close() {
            server?.close()
            server = null
        }

        /** One line to the peer's stand-in and its answer, or null when it does not answer. */
        fun request(line: String): String? {
            val (host, peerPort) = (peerAddress ?: return null).split(":").let { it[0] to it[1].toInt() }
            return try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, peerPort), 2000)
                    socket.soTimeout = 5000
                    socket.getOutputStream().write("$line\n".toByteArray())
                    BufferedReader(InputStreamReader(socket.getInputStream())).readLine()
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * This phone is in the group. The owner reports it at once; the other phone only once it
         * has its address from the owner (DHCP), a moment later, as on phones.
         */
        fun groupFormed() {
            inGroup = true
            if (isOwner) reportGroup()
            else thread(name = "p2p dhcp") {
                Thread.sleep(CLIENT_ADDRESS_MS)
                onMain { if (inGroup) reportGroup() }
            }
        }

        private fun reportGroup() {
            sendThisDevice(WifiP2pDevice.CONNECTED)
            sendPeers()
            sendConnection(WifiP2pInfo().apply {
                groupFormed = true
                isGroupOwner = isOwner
                groupOwnerAddress =
                    if (isOwner) InetAddress.getLoopbackAddress()
                    else InetAddress.getByName(peerAddress!!.substringBefore(":"))
            })
        }

        private const val CLIENT_ADDRESS_MS = 2000L

        fun groupRemoved() {
            inGroup = false
            sendThisDevice(WifiP2pDevice.AVAILABLE)
            sendPeers()
            sendConnection(WifiP2pInfo())
        }

        fun sendPeers() {
            val devices = ArrayList<WifiP2pDevice>()
            peer?.let { devices.add(device(it, peerAddress ?: "", if (inGroup) WifiP2pDevice.CONNECTED else WifiP2pDevice.AVAILABLE)) }
            broadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, WifiP2pDeviceList(devices)), sticky = false)
        }

        private fun sendThisDevice(status: Int) {
            broadcast(Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device(name, "127.0.0.1:$port", status)), sticky = true)
        }

        private fun sendConnection(info: WifiP2pInfo) {
            broadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info), sticky = true)
        }

        /** A device address made from the stand-in's host:port, as a MAC-like string. */
        private fun device(deviceName: String, address: String, deviceStatus: Int) = WifiP2pDevice().apply {
            this.deviceName = deviceName
            deviceAddress = "02:00:00:00:%02x:%02x".format(
                (address.substringAfter(":", "0").toIntOrNull() ?: 0) shr 8 and 0xff,
                (address.substringAfter(":", "0").toIntOrNull() ?: 0) and 0xff
            )
            status = deviceStatus
        }

        @Suppress("DEPRECATION")
        private fun broadcast(intent: Intent, sticky: Boolean) {
            val app = RuntimeEnvironment.getApplication()
            if (sticky) app.sendStickyBroadcast(intent) else app.sendBroadcast(intent)
        }

        fun onMain(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }

        fun reset() {
            close()
            peer = null
            inGroup = false
        }
    }

    companion object {
        @Resetter
        @JvmStatic
        fun resetStandIn() {
            Link.reset()
            ShadowWifiP2pManager.reset()
        }
    }
}
