package com.dalnonia.transfer

import android.content.Context
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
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

    /** A user who has paid nothing, as on a new phone: no purchase, and no price texts kept from an earlier run. */
    fun resetStore() {
        PlayStoreStandIn.reset()
        SubRepository.isSubscribed = false
        forgetPrices()
    }

    /** Forgets the price texts SubRepository keeps once it has made them, as a new process would. */
    fun forgetPrices() {
        for (name in listOf("monthlyPrettyStr", "quarterlyPrettyStr")) {
            SubRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.set(SubRepository, null)
        }
    }

    /**
     * The process lifecycle that Android starts before the Application: lifecycle-process's
     * start-up provider attaches ProcessLifecycleOwner to the Application. Robolectric installs no
     * provider at the start, and the owner is a singleton of the JVM; this attaches it to the
     * current Application as a new process would, for tests of the app coming to the front.
     */
    fun startProcessLifecycle() {
        val app = RuntimeEnvironment.getApplication()
        val owner = ProcessLifecycleOwner.get()
        fun set(name: String, value: Any?) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        set("startedCounter", 0)
        set("resumedCounter", 0)
        set("pauseSent", true)
        set("stopSent", true)
        set("registry", LifecycleRegistry(owner))
        owner.javaClass.getMethod("attach\$lifecycle_process_release", Context::class.java).invoke(owner, app)
        // ICareFoneApp.initialize() registered with the owner's earlier registry.
        owner.lifecycle.addObserver(app as LifecycleObserver)
    }

    /** The tutorial, the policy dialog and the first day are behind this user. */
    fun markLaterRun() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("sp_settings", 0).edit().putBoolean("first", false).commit()
        app.getSharedPreferences("sp_allow_policy", 0).edit().putInt("policy", 1).commit()
        app.getSharedPreferences("sp_install", 0).edit().putLong("install_time", 1L).commit()
    }
}
