package com.dalnonia.transfer.mine

import com.dalnonia.host.VendorApiServer
import com.dalnonia.host.VendorApiServer.EMAIL
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.ios.ui.transfer.UsbConnectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Job 14: the download link by e-mail, from the USB connect screen's "use a computer" link. */
@RunWith(RobolectricTestRunner::class)
class GuideDownloadActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val d = AppDriver()

    @Before
    fun setUp() {
        TestApp.resetStore()
        TestApp.markLaterRun()
        TestApp.startServers()
    }

    @Test
    fun theLinkIsSentToTheAddressTypedAndTheScreenCloses() {
        d.open(UsbConnectActivity::class.java)
        d.tap("usb_connect_download_tv")
        assertTrue(d.top is GuideDownloadActivity)
        assertTrue("www.vendor.example" in d.texts())

        d.type("et_guide_email", " me@mail.com ").tap("btn_guide_send")
        assertTrue(d.waitFor(UsbConnectActivity::class.java, 20_000))
        assertEquals(app.getString(R.string.success_text), ShadowToast.getTextOfLatestToast())
        val sent = VendorApiServer.requests(EMAIL).single().fields
        assertEquals("me@mail.com", sent["email"])
        assertEquals("59", sent["cid"])
    }

    @Test
    fun aBadAddressSendsNothingAndAServerErrorKeepsTheScreen() {
        d.open(GuideDownloadActivity::class.java)
        d.type("et_guide_email", "me@mail").tap("btn_guide_send")
        assertEquals(app.getString(R.string.recover_way1_input_email), ShadowToast.getTextOfLatestToast())
        d.pass(300)
        assertTrue(VendorApiServer.requests(EMAIL).isEmpty())

        VendorApiServer.failWith(EMAIL)
        d.type("et_guide_email", "me@mail.com").tap("btn_guide_send")
        assertTrue(d.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.failed_text) })
        assertTrue(d.top is GuideDownloadActivity && !d.top.isFinishing)
        assertEquals(1, d.windows().size)
    }
}
