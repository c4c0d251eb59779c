package com.dalnonia.transfer

import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.host.VendorApiServer
import com.dalnonia.transfer.ios.connect.UsbConnectManager
import org.robolectric.RuntimeEnvironment
import unnamed.SubRepository

/**
 * What the tests and the start command set up around the app: the vendor's servers, the store's
 * state, and a phone that has run the app before.
 */
object TestApp {
    /** Starts the HTTP stand-in and points the app's client at it. */
    fun startServers() {
        VendorApiServer.start()
        VendorApiServer.reset()
    }

    /** A user who has paid nothing, as on a new phone. */
    fun resetStore() {
        PlayStoreStandIn.reset()
        SubRepository.isSubscribed = false
    }

    /** The tutorial, the policy dialog and the first day are behind this user. */
    fun markLaterRun() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("sp_settings", 0).edit().putBoolean("first", false).commit()
        app.getSharedPreferences("sp_allow_policy", 0).edit().putInt("policy", 1).commit()
        app.getSharedPreferences("sp_install", 0).edit().putLong("install_time", 1L).commit()
    }

    /**
     * Starts the native USB layer again, as a new process does: UsbConnectManager is a singleton
     * that starts it once per JVM, and the stand-ins are reset after each test.
     */
    fun restartUsb() = UsbConnectManager.instance.initLogAndUsb()
}
