package unnamed

import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.chat.ChatActivity
import com.dalnonia.transfer.main.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 18: the interstitial of the direct-chat screen, opened from the tools tab, under its daily cap and remote flag. */
@RunWith(RobolectricTestRunner::class)
class InterstitialTest {
    private lateinit var driver: AppDriver

    @Before
    fun setUp() {
        TestApp.resetStore()
        TestApp.startServers()
        TestApp.markLaterRun()
    }

    @After
    fun tearDown() = FeatureFlags.instance.setMode("a")

    private fun openChatFromTools(): Boolean {
        driver.pass(600) // the button ignores a second tap within 500 ms
        driver.tap("tools_layout_2")
        assertTrue(driver.waitFor(ChatActivity::class.java))
        driver.pass(300)
        val shown = driver.findText("Interstitial ad") != null
        if (shown) driver.tap("Close")
        driver.top.finish()
        driver.idle()
        return shown
    }

    private fun openHomeTools() {
        driver = AppDriver()
        driver.open(MainActivity::class.java)
        (driver.find("tab_layout") as TabLayout).getTabAt(1)!!.select()
        driver.pass(500)
    }

    @Test
    fun atMostThreeInterstitialsADay() {
        openHomeTools()
        assertEquals(listOf(true, true, true, false), List(4) { openChatFromTools() })
        val sp = RuntimeEnvironment.getApplication().getSharedPreferences("sp_chat", 0)
        assertEquals(3, sp.getInt("showTimes", 0))

        // The next day counts afresh.
        sp.edit().putLong("showTime", TimeUtils.now() - 1).commit()
        assertTrue(openChatFromTools())
        assertEquals(1, sp.getInt("showTimes", 0))
    }

    @Test
    fun noInterstitialWhenTheRemoteFlagIsOff() {
        FeatureFlags.instance.setMode("b")
        openHomeTools()
        assertEquals(false, openChatFromTools())
        // Even with an ad loaded, the chat screen asks the flag.
        InterstitialController.getInstance().loadInterstitial()
        driver.pass(300)
        assertEquals(false, openChatFromTools())
        assertNull(driver.findText("Interstitial ad"))
    }
}
