package unnamed

import android.view.View
import com.dalnonia.host.VendorApiServer
import com.dalnonia.host.VendorApiServer.VERSION
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Job 16: the version check on home and from Mine, against the HTTP stand-in. */
@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val d = AppDriver()

    @Before
    fun setUp() {
        TestApp.resetStore()
        TestApp.markLaterRun()
        TestApp.startServers()
        VersionCheck.updateAvailable = false
    }

    @Test
    fun aNewerVersionOnTheServerPromptsAnUpdateThatOpensTheStore() {
        // Newer by number, though older as text.
        VendorApiServer.latestVersion = "2.10.0"
        d.open(MainActivity::class.java)
        assertTrue(d.waitUntil(20_000) { d.find("version_dialog_update") != null })
        assertEquals("2.7.6", VendorApiServer.requests(VERSION).single().fields["version"])

        d.tap("version_dialog_update")
        assertNull(d.find("version_dialog_update"))
        assertEquals("market://details?id=${app.packageName}", d.outside.single().dataString)
        d.tap("main_mine_btn")
        assertEquals(View.VISIBLE, d.find("mine_update_red")!!.visibility)
    }

    @Test
    fun anEqualOlderOrMissingAnswerPromptsNothingAndMineSaysSo() {
        val latest = app.getString(R.string.mine_version_check_new)
        d.open(MainActivity::class.java)
        assertTrue(d.waitUntil { VendorApiServer.requests(VERSION).isNotEmpty() })
        d.pass(300)
        assertNull(d.find("version_dialog_update"))
        d.tap("main_mine_btn")
        assertEquals(View.GONE, d.find("mine_update_red")!!.visibility)

        for (answer in listOf("2.7.5", null)) {
            if (answer != null) VendorApiServer.latestVersion = answer else VendorApiServer.failWith(VERSION)
            val toasts = ShadowToast.shownToastCount()
            d.tap("ll_check_update")
            assertTrue(d.waitUntil { ShadowToast.shownToastCount() > toasts })
            assertEquals(latest, ShadowToast.getTextOfLatestToast())
            assertNull(d.find("version_dialog_update"))
        }
    }
}
