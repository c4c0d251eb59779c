package com.dalnonia.transfer.mine

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.main.WebPolicyActivity
import com.dalnonia.transfer.subs.SubscribeIosActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppConfig

/** Job 12: the Mine screen from home, its rows and its premium row. */
@RunWith(RobolectricTestRunner::class)
class MineActivityTest {
    private val d = AppDriver()

    @Before
    fun setUp() {
        TestApp.resetStore()
        TestApp.markLaterRun()
        TestApp.startServers()
    }

    @Test
    fun mineFromHomeLeadsToAboutFeedbackAndPremium() {
        d.open(MainActivity::class.java)
        d.tap("main_mine_btn")
        assertTrue(d.top is MineActivity)

        d.tap("ll_about")
        assertTrue(d.texts().toString(), "Version 2.7.6" in d.texts())
        // The website link in the text opens the site inside the app.
        val site = d.find("tv_website") as TextView
        (site.text as Spanned).getSpans(0, site.text.length, ClickableSpan::class.java).single().onClick(site)
        d.idle()
        assertTrue(d.top is WebPolicyActivity)
        assertEquals("https://www.vendor.example", shadowOf(d.find("policy_web_view") as android.webkit.WebView).lastLoadedUrl)
        d.tap("policy_top_back").tap("about_back")

        d.tap("ll_feedback")
        assertTrue(d.top is FeedbackActivity)
        d.tap("feedback_back")

        assertTrue(d.waitUntil { d.find("premium_layout")!!.visibility == View.VISIBLE })
        d.tap("premium_layout")
        assertTrue(d.top is SubscribeIosActivity)
    }

    @Test
    fun thePremiumRowIsHiddenForAPayingUser() {
        PlayStoreStandIn.recordPurchase(AppConfig.monthlyPlanSub.productId)
        d.open(MineActivity::class.java)
        assertTrue(d.waitUntil { d.find("premium_layout")!!.visibility == View.GONE })
    }
}
