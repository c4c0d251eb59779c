/*
 * Holds an optional ConnectionManager and reacts to socket events, clearing Wi-Fi P2P peers on
 * disconnect. When no manager is set, state reports DisConnected.
 */
package com.dalnonia.transfer.android.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import unnamed.ConnectionManager
import unnamed.ConnectionState
import unnamed.SocketCallback
import unnamed.WifiP2pHelper

open class ConnectVM(application: Application) : AndroidViewModel(application), SocketCallback {

    /**
     * Cancels the running job and turns off auto-reconnect; with no connection set it does
     * nothing.
     */
    fun disconnect() {
        connection?.job?.cancel()
        connection?.autoReconnect = false
    }

    /**
     * The JvmName annotations keep these accessors from clashing with the explicit getConnection
     * and setConnection methods below.
     */
    @get:JvmName("connection")
    @set:JvmName("connection")
    protected var connection: ConnectionManager? = null

    fun setConnection(connection: ConnectionManager?) {
        this.connection = connection
    }

    fun getConnection(): ConnectionManager? = connection

    override fun onConnected() {
    }

    override fun onDisconnected() {
        WifiP2pHelper.resetPeers()
    }

    override fun onError(message: String?) {
    }

    val state: ConnectionState
        get() = connection?.state ?: ConnectionState.DisConnected
}
