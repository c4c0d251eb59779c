package com.dalnonia.transfer.main

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.mine.MineActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 15: the in-app web page, for the help, privacy and terms rows of Mine. */
@RunWith(RobolectricTestRunner::class)
class WebPolicyActivityTest {
    private val d = AppDriver()
    private val web get() = d.find("policy_web_view") as WebView

    @Before
    fun setUp() {
        TestApp.resetStore()
        TestApp.markLaterRun()
        TestApp.startServers()
    }

    @Test
    fun helpPrivacyAndTermsOpenInTheAppUnderTheirTitles() {
        d.open(MainActivity::class.java)
        d.tap("main_mine_btn")
        val pages = listOf(
            Triple("ll_help", "Help", "https://www.vendor.example/faq/whatsapp-transfer-on-phone.html"),
            Triple("ll_privacy_policy", "Privacy Policy", "https://www.vendor.example/privacy.html"),
            Triple("ll_terms_of_service", "Terms of Service", "https://www.vendor.example/terms-of-use.html")
        )
        for ((row, title, url) in pages) {
            d.tap(row)
            assertTrue(d.top is WebPolicyActivity)
            assertEquals(title, (d.find("policy_top_title_tv") as TextView).text.toString())
            assertEquals(url, shadowOf(web).lastLoadedUrl)
            d.tap("policy_top_back")
            assertTrue(d.top is MineActivity)
        }
    }

    @Test
    fun linksStayInTheViewAndNoAddressClosesThePage() {
        d.open(WebPolicyActivity::class.java, Intent().putExtra("url", "https://www.vendor.example/privacy.html").putExtra("title", "Privacy Policy"))
        val link = "https://www.vendor.example/cookies.html"
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        assertEquals(link, shadowOf(web).lastLoadedUrl)

        val noAddress = Intent(RuntimeEnvironment.getApplication(), WebPolicyActivity::class.java).putExtra("title", "Help")
        assertTrue(Robolectric.buildActivity(WebPolicyActivity::class.java, noAddress).setup().get().isFinishing)
    }
}
