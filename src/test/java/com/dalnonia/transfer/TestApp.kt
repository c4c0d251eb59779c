package com.dalnonia.transfer

import androidx.lifecycle.ViewModelProvider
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

    /**
     * The app's USB layer as after a start of the app: UsbConnectManager (a singleton that outlives
     * a test) forgets the device, connection and USB service of an earlier test and starts the
     * native USB layer again.
     */
    fun resetUsb() {
        val manager = UsbConnectManager.instance
        for ((name, value) in listOf("usbManager" to null, "udid" to null, "isConnected" to false)) {
            UsbConnectManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(manager, value)
        }
        manager.init(null)
    }

    /**
     * The view models of this test get this test's Application: androidx's factory (a singleton
     * that outlives a test) keeps the Application it was first made with.
     */
    fun resetViewModels() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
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
}
