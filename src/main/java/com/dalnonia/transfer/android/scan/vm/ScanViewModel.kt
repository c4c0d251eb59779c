/*
 * Drives the Wi-Fi Direct side of scanning. It repeatedly asks WifiP2pHelper to discover peers.
 * Once a WifiP2pInfo arrives, it opens a socket link to the group owner and reports the outcome
 * through the integer status LiveData. connectSocket launches connect on viewModelScope, which
 * suspends on the IO dispatcher until the link's result callback answers. ConnectVM's
 * onDisconnected and onError also land in status. Discovery runs as a single cancellable job that
 * stopDiscovery ends and clears.
 */
package com.dalnonia.transfer.android.scan.vm

import android.app.Application
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnonia.transfer.android.vm.ConnectVM
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import unnamed.ByteArrays
import unnamed.ConnectionState
import unnamed.LocalSocketServer
import unnamed.NetContentType
import unnamed.ServerEndpoint
import unnamed.SocketCreator
import unnamed.WifiP2pHelper

class ScanViewModel(application: Application) : ConnectVM(application) {

    /**
     * Observers see 1 when the link result is false, 2 on exceptions, disconnects and errors, 3
     * when already connected, and 4 when the link result is true. The overrides use postValue
     * because it works from any thread.
     */
    val status = MutableLiveData<Int>()

    private var discoveryJob: Job? = null

    override fun onDisconnected() {
        super.onDisconnected()
        status.postValue(2)
    }

    override fun onError(message: String?) {
        super.onError(message)
        status.postValue(2)
    }

    /**
     * Suspends until the connection's result callback fires, so the Boolean it passes becomes the
     * return value. The IOException for a missing group owner address propagates to
     * connectSocket's catch.
     */
    suspend fun connect(info: WifiP2pInfo) = withContext(Dispatchers.IO) {
        suspendCancellableCoroutine<Boolean> { cancellableContinuation ->
            val context = getApplication<Application>().applicationContext
            // The group owner listens, the other peer connects to it
            connection = if (info.isGroupOwner) {
                LocalSocketServer(context)
            } else {
                SocketCreator(context)
            }
            val ipAddress = info.groupOwnerAddress.hostAddress ?: throw IOException("IP Address is null")
            // Both roles are given the group owner address and the fixed port 51212.
            connection?.connect(ServerEndpoint(ipAddress, 51212), null)
            connection?.setResultCallback {
                cancellableContinuation.resume(it)
            }
            connection?.setListener(this@ScanViewModel)
            WifiP2pHelper.callback = connection
            // Blocks the IO thread for 300 ms before the first send, which carries the encoded
            // sender marker.
            Thread.sleep(300)
            connection?.send(ByteArrays.encode(NetContentType.NETCONTENT_SENDER))
        }
    }

    fun connectSocket(info: WifiP2pInfo) {
        // A second tap while connecting is dropped. An existing connection short-circuits to
        // status 3 without reconnecting.
        if (state == ConnectionState.Connecting) return
        viewModelScope.launch {
            try {
                if (state == ConnectionState.Connected) {
                    status.value = 3
                    return@launch
                }

                val result = connect(info)
                if (!result) {
                    status.value = 1
                } else {
                    status.value = 4
                }
            } catch (e: Exception) {
                e.printStackTrace()
                status.value = 2
            }
        }
    }

    fun closeSocket() {
        WifiP2pHelper.removeGroup()
    }

    fun startDiscovery() {
        // Cancelling the old job first keeps at most one discovery loop running.
        discoveryJob?.cancel()
        discoveryJob = viewModelScope.launch {
            // Repeats discovery every second until stopDiscovery is called or viewModelScope is
            // cancelled; success and failure are ignored.
            while (true) {
                WifiP2pHelper.discoverPeers(object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                    }

                    override fun onFailure(reason: Int) {
                    }

                })
                // The delay is also where cancellation from stopDiscovery takes effect.
                delay(1000)
            }
        }
    }

    fun stopDiscovery() {
        discoveryJob?.cancel()
        discoveryJob = null

        // Clears the peers collected by the discovery loop after it has been stopped.
        WifiP2pHelper.resetPeers()

    }
}
