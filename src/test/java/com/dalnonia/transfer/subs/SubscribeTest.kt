package com.dalnonia.transfer.subs

import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.host.VendorApiServer
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.main.MainActivity
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.annotation.Config
import unnamed.AnalyticsSender
import unnamed.PremiumStatusRepository
import unnamed.RetentionSubscription
import unnamed.SubRepository

/** Job 11: the subscribe screen from home, its prices, the purchase, the order report, the retention offer. */
@RunWith(RobolectricTestRunner::class)
class SubscribeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        TestApp.resetStore()
        TestApp.startServers()
        TestApp.markLaterRun()
        driver = AppDriver()
        driver.open(MainActivity::class.java)
    }

    @After
    fun tearDown() = RetentionSubscription.getInstance().setMode("b")

    /** The remote setting that turns the offer on, once the start's store check has found the offer and its price. */
    private fun allowRetention() {
        RetentionSubscription.getInstance().setMode("a")
        assertTrue(driver.waitUntil { SubRepository.isVipQueried && SubRepository.getDiscountPriceStr() != null })
    }

    private fun text(id: String) = (driver.find(id) as TextView).text.toString()

    private fun openSubscribe() {
        driver.tap("main_sub_icon")
        assertTrue(driver.waitFor(SubscribeIosActivity::class.java))
        assertTrue(driver.waitUntil { text("monthly_button") == "Subscribe" })
    }

    @Test
    fun pricesFromTheStoreWithTheQuarterlyPlanPerQuarter() {
        openSubscribe()
        assertEquals("$14.99/month", text("monthly_price"))
        assertEquals("$28.99/quarter", text("quarterly_price_per"))
        assertEquals(View.GONE, driver.find("quarterly_price")!!.visibility)
        assertEquals("Total $28.99", text("quarterly_price"))
        assertEquals("Save 35%", text("sub_save_off"))
    }

    @Test
    @Config(qualifiers = "ar")
    fun pricesPerMonthInArabic() {
        openSubscribe()
        val perMonth = String.format("%.2f", 28.99f / 3)
        assertTrue(text("quarterly_price_per"), text("quarterly_price_per").endsWith("$perMonth/month"))
        assertEquals(View.VISIBLE, driver.find("quarterly_price")!!.visibility)
        assertTrue(text("quarterly_price"), text("quarterly_price").endsWith(String.format("%.2f", 28.99f) + "/quarter"))
        assertEquals(String.format("Save %d%%", 35), text("sub_save_off"))
    }

    @Test
    fun anUnpaidPurchaseFromTheBannerEndsCancelledAndClosingOffersNoRetentionByDefault() {
        assertTrue(driver.waitUntil { driver.find("main_subscribe_sub_tv") != null })
        driver.tap("main_subscribe_sub_tv")
        assertTrue(driver.waitFor(SubscribeIosActivity::class.java))
        assertEquals("Home", driver.top.intent.getStringExtra("eventKey_enter"))
        assertTrue(driver.waitUntil { text("monthly_button") == "Subscribe" })
        driver.tap("monthly_layout")
        driver.pass(1500)
        assertTrue(driver.top is SubscribeIosActivity)
        assertFalse(SubRepository.isSubscribed)
        assertFalse(runBlocking { PremiumStatusRepository.getInstance().isPremium(app) })
        assertTrue(VendorApiServer.requests(VendorApiServer.REPORT_ORDER).isEmpty())

        driver.tap("sub_close")
        assertTrue(driver.top is MainActivity)
        assertNull(driver.find("retention_continue"))
    }

    @Test
    fun aPurchaseMakesPremiumReportsTheOrderAndRemovesTheAds() {
        allowRetention()
        (driver.find("tab_layout") as TabLayout).getTabAt(1)!!.select()
        assertTrue(driver.waitUntil { (driver.find("ad_frame") as ViewGroup?)?.childCount == 1 })

        openSubscribe()
        PlayStoreStandIn.approveNextPurchase()
        driver.tap("quarterly_layout")
        assertTrue(driver.waitFor(MainActivity::class.java))
        assertNull(driver.find("retention_continue"))
        assertTrue(runBlocking { PremiumStatusRepository.getInstance().isPremium(app) })

        val purchase = PlayStoreStandIn.purchases().single()
        val report = VendorApiServer.awaitRequest(VendorApiServer.REPORT_ORDER)!!
        assertEquals(purchase.purchaseToken, report.fields["order_token"])
        assertEquals(purchase.orderId, report.fields["platform_oid"])
        assertEquals("103399", report.fields["goods_id"])
        val receipt = String(Base64.decode(report.fields["receipt"], Base64.DEFAULT))
        assertTrue(receipt, receipt.startsWith("{\"receipt\":{\"orderId\":\"${purchase.orderId}\""))
        assertTrue(receipt, receipt.contains("\"signature\":\"${purchase.signature}\""))

        assertTrue(driver.waitUntil { driver.find("main_sub_icon")!!.visibility == View.GONE })
        assertEquals(0, (driver.find("ad_frame") as ViewGroup).childCount)
        (driver.find("tab_layout") as TabLayout).getTabAt(0)!!.select()
        assertTrue(driver.waitUntil { driver.find("main_banner_bg")?.visibility == View.GONE })
    }

    @Test
    fun withoutGooglePlayThePlansOfferARefreshThatLoadsThemLater() {
        // Google Play goes away before the app's start has made the price texts.
        PlayStoreStandIn.reachable = false
        driver.pass(2000)
        TestApp.forgetPrices()
        driver.tap("main_sub_icon")
        assertTrue(driver.waitFor(SubscribeIosActivity::class.java))
        assertTrue(driver.waitUntil { text("monthly_button") == "Refresh" })
        assertEquals("Network error", text("monthly_price"))
        assertEquals("Network error", text("sub_save_off"))

        PlayStoreStandIn.reachable = true
        driver.tap("quarterly_layout")
        assertTrue(driver.waitUntil { text("monthly_button") == "Subscribe" })
        assertEquals("$14.99/month", text("monthly_price"))
    }

    @Test
    fun theWelcomePageLeadsHomeToTheOfferAndBuysAsAStartPurchase() {
        allowRetention()
        driver.open(WelComeSubActivity::class.java)
        driver.tap("sub_close")
        assertTrue(driver.top is MainActivity)
        assertNotNull(driver.find("retention_continue"))
        driver.tap("retention_close")

        AnalyticsSender.events.clear()
        driver.open(WelComeSubActivity::class.java)
        assertTrue(driver.waitUntil { text("monthly_button") == "Subscribe" })
        PlayStoreStandIn.approveNextPurchase()
        driver.tap("monthly_layout")
        assertTrue(driver.waitUntil { driver.top is MainActivity })
        assertTrue(driver.waitUntil { AnalyticsSender.events.any { it.name == "start_Pay_Success" && it.params["value"] == "1" } })
        assertTrue(AnalyticsSender.events.none { it.name == "Pay_Success" })
    }

    @Test
    fun theRetentionOfferFollowsACancelledScreenThreeTimesADay() {
        allowRetention()
        repeat(3) {
            openSubscribe()
            driver.tap("sub_close")
            assertNotNull(driver.find("retention_continue"))
            assertEquals("$28.99/quarter", text("retention_origin_price"))
            assertEquals("$19.99/quarter", text("retention_discount_price"))
            driver.tap("retention_close")
        }
        openSubscribe()
        driver.tap("sub_close")
        assertNull(driver.find("retention_continue"))
    }

    @Test
    fun theRetentionOfferBuysTheOfferPlan() {
        allowRetention()
        openSubscribe()
        driver.tap("sub_close")
        PlayStoreStandIn.approveNextPurchase()
        driver.tap("retention_continue")
        assertTrue(driver.waitUntil { driver.find("retention_continue") == null })
        assertTrue(SubRepository.isSubscribed)
        assertNotNull(VendorApiServer.awaitRequest(VendorApiServer.REPORT_ORDER))
    }
}
