package com.dalnonia.transfer

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.transfer.guide.TutorialActivity
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.subs.WelComeSubActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppConfig
import unnamed.AppInfoProvider
import unnamed.SubRepository

/** Job 1: the app started from its launcher, first and later runs, and the app-open ad. */
@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestApp.resetStore()
        TestApp.startServers()
    }

    @Test
    fun firstRunShowsTheTutorialThenTheWelcomePageThenHomeWithThePolicyDialog() {
        val driver = AppDriver().start()
        assertTrue(driver.waitFor(TutorialActivity::class.java))
        driver.tap("tutorial_start_btn")
        assertTrue(driver.waitFor(WelComeSubActivity::class.java))
        assertTrue(driver.top.intent.getBooleanExtra("isFirstStart", false))
        assertEquals(listOf(WelcomeActivity::class.java, TutorialActivity::class.java, WelComeSubActivity::class.java), driver.seen)

        // Leaving the welcome page goes home, where the policy dialog waits, its links open the
        // pages in the app, and disagreeing closes home.
        driver.tap("sub_close")
        assertTrue(driver.waitFor(MainActivity::class.java))
        val policy = (driver.find("tv_policy_content") as TextView)
        (policy.text as Spanned).getSpans(0, policy.text.length, ClickableSpan::class.java)[1].onClick(policy)
        driver.idle()
        assertEquals(AppInfoProvider.agreementUrl(app), driver.top.intent.getStringExtra("url"))
        driver.back()
        driver.tap("tv_policy_disagree")
        assertEquals("no screen", driver.describe())

        // The next start on the same day (install day: no ad) goes straight home, and asks again.
        val next = AppDriver().start()
        assertTrue(next.waitFor(MainActivity::class.java))
        assertEquals(listOf(WelcomeActivity::class.java, MainActivity::class.java), next.seen)
        next.tap("tv_policy_agree")
        assertNull(next.find("tv_policy_agree"))
        assertEquals(1, app.getSharedPreferences("sp_allow_policy", 0).getInt("policy", 0))
        assertNull(AppDriver().start().let { it.waitFor(MainActivity::class.java); it.find("tv_policy_agree") })
    }

    @Test
    fun laterRunShowsTheAppOpenAdThenTheWelcomePageOnceADay() {
        TestApp.markLaterRun()
        val driver = AppDriver().start()
        assertTrue(driver.waitUntil { driver.findText("App open ad") != null })
        assertTrue(driver.top is WelcomeActivity)
        driver.tap("Close")
        assertTrue(driver.waitFor(WelComeSubActivity::class.java))
        assertFalse(driver.top.intent.getBooleanExtra("isFirstStart", false))

        // A second start the same day: the ad, then home.
        val again = AppDriver().start()
        assertTrue(again.waitUntil { again.findText("App open ad") != null })
        again.tap("Close")
        assertTrue(again.waitFor(MainActivity::class.java))
    }

    @Test
    fun noAdOnTheInstallDayNorForASubscriber() {
        TestApp.markLaterRun()
        app.getSharedPreferences("sp_install", 0).edit().putLong("install_time", System.currentTimeMillis()).commit()
        val driver = AppDriver().start()
        assertTrue(driver.waitFor(MainActivity::class.java))
        assertEquals(listOf(WelcomeActivity::class.java, MainActivity::class.java), driver.seen)

        app.getSharedPreferences("sp_install", 0).edit().putLong("install_time", 1L).commit()
        PlayStoreStandIn.recordPurchase(AppConfig.monthlyPlanSub.productId)
        val paid = AppDriver().start()
        assertTrue(paid.waitFor(MainActivity::class.java))
        assertEquals(listOf(WelcomeActivity::class.java, MainActivity::class.java), paid.seen)
    }

    @Test
    fun comingBackToTheAppShowsTheAppOpenAdToAnUnpaidUser() {
        TestApp.markLaterRun()
        TestApp.startProcessLifecycle()
        PlayStoreStandIn.recordPurchase(AppConfig.monthlyPlanSub.productId)
        val driver = AppDriver()
        driver.open(MainActivity::class.java)
        assertTrue(driver.waitUntil { SubRepository.isSubscribed })
        // Coming back within 5 s of the start shows no ad: wait them out.
        driver.pass(5000)
        driver.toBackground()
        driver.toForeground()
        driver.pass(1000)
        assertNull(driver.findText("App open ad"))

        // The subscription has lapsed: the store is asked again on each return, and the ad follows.
        PlayStoreStandIn.reset()
        driver.toBackground()
        driver.toForeground()
        assertTrue(driver.waitUntil { !SubRepository.isSubscribed })
        driver.toBackground()
        driver.toForeground()
        assertTrue(driver.waitUntil(3000) { driver.findText("App open ad") != null })
        driver.tap("Close")
        assertTrue(driver.top is MainActivity)
    }
}
