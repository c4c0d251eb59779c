package com.dalnonia.transfer

import com.android.billingclient.api.PlayStoreStandIn
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.ClientController
import unnamed.SubRepository

/** The Application's start, as Android runs it from the manifest. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = RuntimeEnvironment.getApplication() as ICareFoneApp

    @Before
    fun setUp() = TestApp.resetStore()

    @Test
    fun startConnectsBillingInitialisesAdsAndKeepsTheInstallTime() {
        assertSame(app, ICareFoneApp.getInstance())
        assertTrue(MobileAds.isInitialized)
        assertTrue(waitFor { ClientController.client?.isReady() == true })
        val installTime = AppPrefs.getInstance().getInstallTime(app)
        assertTrue(installTime > 0)

        // The next start runs initialize() again: the first install time stays.
        Thread.sleep(5)
        app.initialize()
        assertEquals(installTime, AppPrefs.getInstance().getInstallTime(app))
    }

    @Test
    fun subscriptionFollowsTheStore() {
        // Nothing bought: the start's check leaves the user unsubscribed.
        SubRepository.startSubscriptionPolling(app)
        assertTrue(waitFor { SubRepository.isVipQueried || ClientController.client?.isReady() == true })
        Thread.sleep(300)
        assertFalse(SubRepository.isSubscribed)

        // A purchase the store knows of makes the next check count the user as subscribed.
        PlayStoreStandIn.recordPurchase(AppConfig.monthlyPlanSub.productId)
        SubRepository.startSubscriptionPolling(app)
        assertTrue(waitFor { SubRepository.isSubscribed })
    }

    private fun waitFor(timeoutMs: Long = 8000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }
}
