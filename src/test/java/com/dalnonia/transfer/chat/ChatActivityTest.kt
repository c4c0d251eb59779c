package com.dalnonia.transfer.chat

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.AppConfig
import unnamed.SubRepository

/** Job 10: direct chat from the tools tab. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val d = AppDriver()

    @Before
    fun setUp() {
        TestApp.resetStore()
        TestApp.markLaterRun()
        TestApp.startServers()
    }

    /** Opens direct chat from the tools tab and closes the interstitial in front of it. */
    private fun openChat() {
        d.open(MainActivity::class.java)
        d.tap("Tools")
        assertTrue(d.waitUntil { d.find("tools_layout_2") != null })
        d.tap("tools_layout_2")
        assertTrue(d.top is ChatActivity)
        d.findText("Close")?.let { d.tap("Close") }
        // The list is read and the locale's country (United States) chosen.
        assertTrue(d.waitUntil { "+1" in d.texts() })
    }

    @Test
    fun theChatOpensForThePickedCountryAndTheTypedNumber() {
        openChat()
        // Turning the phone reads the list again, and each country still shows once.
        d.recreate()
        d.tap("chat_region_bg")
        d.type("chat_edit_text", "guinea")
        assertTrue(d.waitUntil { d.findText("Guinea-Bissau") != null && d.findText("Albania") == null })
        assertEquals(1, d.texts().count { it == "Guinea-Bissau" })
        // The third row of the filtered list; the full list has Algeria (+213) there.
        d.tap("Guinea-Bissau")
        assertTrue(d.waitUntil { "+245" in d.texts() })

        d.type("chat_edit_text", "955123456").tap("chat_directly")
        val chat = d.outside.single()
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("https://api.whatsapp.com/send?phone=245955123456", chat.dataString)
        assertEquals("com.whatsapp", chat.`package`)
    }

    @Test
    fun theButtonWaitsForANumberAndAMissingMessengerGivesAToast() {
        openChat()
        assertFalse(d.find("chat_directly")!!.isEnabled)
        d.type("chat_edit_text", "2025550123")
        assertTrue(d.find("chat_directly")!!.isEnabled)

        shadowOf(app).checkActivities(true)
        d.tap("chat_directly")
        assertEquals("can't open whatsapp", ShadowToast.getTextOfLatestToast())
        assertTrue(d.outside.isEmpty())
    }

    @Test
    fun aSubscriberSeesNeitherAdsNorThePremiumIcon() {
        PlayStoreStandIn.recordPurchase(AppConfig.monthlyPlanSub.productId)
        SubRepository.startSubscriptionPolling(app)
        assertTrue(d.waitUntil { SubRepository.isSubscribed })
        openChat()
        assertNull(d.findText("Close"))
        assertEquals(View.GONE, d.find("chat_sub_icon")!!.visibility)
        assertEquals(0, (d.find("ad_frame") as ViewGroup).childCount)
    }
}
