/*
 * Sets up process-wide state on initialize: it publishes the static instance, tracks the most
 * recently resumed activity, observes the process lifecycle, and starts subscription polling,
 * interstitial setup and the subscription view model. The app is its own ViewModelStoreOwner, so
 * SubscriptionStateViewModel lives in a store held by the application. When the process starts, it
 * refreshes subscription state. Once 5 seconds have passed since construction and canShowAd holds,
 * it also posts an interstitial onto the current activity. On stop it calls the controller's
 * onDestroy under the same check.
 */
package com.dalnonia.transfer

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.multidex.MultiDex
import com.dalnonia.base.component.BaseApp
import com.dalnonia.transfer.subs.vm.SubscriptionStateViewModel
import java.lang.ref.WeakReference
import unnamed.AdConfig
import unnamed.CrashReporter
import unnamed.AppPrefs
import unnamed.InterstitialController
import unnamed.LifecycleHelper
import unnamed.SubRepository

public class ICareFoneApp : BaseApp(), ViewModelStoreOwner, DefaultLifecycleObserver {

    public companion object {
        @get:JvmName("sharedInstance")
        var instance: ICareFoneApp? = null
            private set

        public fun getInstance(): ICareFoneApp? = instance
    }

    /**
     * These four lifecycle callbacks forward the app and owner to LifecycleHelper; onStart and
     * onStop are handled here further down.
     */
    override fun onCreate(owner: LifecycleOwner) = LifecycleHelper.onCreate(this, owner)
    override fun onDestroy(owner: LifecycleOwner) = LifecycleHelper.onDestroy(this, owner)
    override fun onPause(owner: LifecycleOwner) = LifecycleHelper.onPause(this, owner)
    override fun onResume(owner: LifecycleOwner) = LifecycleHelper.onResume(this, owner)


    /**
     * Weak so the app does not keep a resumed activity alive; get() yields null once it has been
     * collected.
     */
    private var activityRef: WeakReference<Activity>? = null
    private val launchTime = System.currentTimeMillis()
    /**
     * Lazy because property initializers run in order and viewModelStore is declared below; the
     * provider is built on first access, in initialize.
     */
    private val subscriptionLazy = lazy { createViewModelProvider().get(SubscriptionStateViewModel::class.java) }

    public val subscriptionViewModel: SubscriptionStateViewModel
        get() = subscriptionLazy.value

    public var mainHandler: Handler = Handler(Looper.getMainLooper())
    override val viewModelStore: ViewModelStore = ViewModelStore()

    public override fun initialize() {
        instance = this
        registerActivityCallbacks()
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        SubRepository.startSubscriptionPolling(this)
        InterstitialController.getInstance().init(this)
        recordFirstLaunch()
        subscriptionViewModel.start()
    }

    public fun createViewModelProvider(): ViewModelProvider = ViewModelProvider(this)

    public fun getCurrentActivity(): Activity? = activityRef?.get()

    public fun registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) { activityRef = WeakReference(activity) }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    protected override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex must be installed before CrashReporter touches classes that may live in
        // secondary dex files.
        MultiDex.install(this)
        CrashReporter.instance.install()
    }

    override fun onStart(owner: LifecycleOwner) {
        subscriptionViewModel.refresh(this)
        // For example, a start 3000 ms after construction stops here after the refresh, while one
        // at 6000 ms goes on to the ad check.
        if (System.currentTimeMillis() - launchTime < 5000L) return
        if (canShowAd()) {
            // The activity is read when the runnable runs, 200 ms later, and nothing is shown if
            // none is available.
            mainHandler.postDelayed({ getCurrentActivity()?.let { InterstitialController.getInstance().showAd(it) } }, 200L)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        if (canShowAd()) {
            InterstitialController.getInstance().onDestroy()
        }
    }

    private fun canShowAd(): Boolean {
        // All three must hold; evaluation stops at the first false, so a subscribed user skips the
        // cooldown and config calls.
        return !SubRepository.isSubscribed && InterstitialController.getInstance().isCooldownOver(this) && AdConfig.getInstance().isAdEnabled()
    }

    private fun recordFirstLaunch() {
        // A stored 0 means no install time yet, so the first launch's time is written once and
        // kept afterwards.
        if (AppPrefs.getLazyInstance().getInstallTime(this) == 0L) {
            AppPrefs.getLazyInstance().saveInstallTime(this, System.currentTimeMillis())
        }
    }
}
