package com.dalnonia.transfer.mine

import android.view.View
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.host.VendorApiServer
import com.dalnonia.host.VendorApiServer.FEEDBACK
import com.dalnonia.host.VendorApiServer.UPLOAD
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import unnamed.AppConfig
import java.io.File

/** Job 13: feedback from Mine, against the HTTP stand-in. */
@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val logs get() = File(AppConfig.logDir).apply { mkdirs() }
    private val d = AppDriver()

    @Before
    fun setUp() {
        TestApp.resetStore()
        TestApp.markLaterRun()
        TestApp.startServers()
        File(logs, "log.txt").writeText("transfer log\n")
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun submit(email: String, content: String) {
        d.type("feedback_email_et", email).type("feedback_content_et", content).tap("feedback_submit_btn")
    }

    @Test
    fun feedbackFromMineSendsTheTicketAndTheLogThenCloses() {
        File(logs, "crash.txt").writeText("crash report\n")
        d.open(MainActivity::class.java)
        d.tap("main_mine_btn").tap("ll_feedback")
        assertTrue(d.top is FeedbackActivity)
        submit("user@mail.com", "The transfer stopped at 40 percent.")

        assertTrue(d.waitFor(MineActivity::class.java, 20_000))
        assertEquals(app.getString(R.string.thanks_feed_back), toast())
        val ticket = VendorApiServer.requests(FEEDBACK).single().fields
        assertEquals("ICareFone-Transfer-3", ticket["subject"])
        assertEquals("user@mail.com", ticket["useremail"])
        assertEquals("The transfer stopped at 40 percent.", ticket["content"])
        val upload = VendorApiServer.requests(UPLOAD).single()
        assertEquals("user@mail.com", upload.fields["useremail"])
        val sent = String(upload.files.values.single().bytes)
        assertTrue(sent, sent.indexOf("transfer log") in 0 until sent.indexOf("crash report"))
        // The server took the log: the merged copy is gone.
        assertFalse(File(logs, "up.txt").exists())
    }

    @Test
    fun aBadAddressOrAShortTextIsRefusedBeforeAnyRequest() {
        d.open(FeedbackActivity::class.java)
        submit("user@mail", "The transfer stopped at 40 percent.")
        assertEquals(app.getString(R.string.recover_way1_input_email), toast())
        submit("user@mail.com", "   ")
        assertEquals(app.getString(R.string.feedback_content_empty), toast())
        submit("user@mail.com", "It stopped.")
        assertEquals(View.VISIBLE, d.find("feedback_count_tv")!!.visibility)

        d.pass(500)
        assertTrue(VendorApiServer.requests(FEEDBACK).isEmpty())
        assertTrue(d.top is FeedbackActivity && !d.top.isFinishing)
    }

    @Test
    fun aServerErrorKeepsTheScreenAndSendsNoLog() {
        VendorApiServer.failWith(FEEDBACK)
        d.open(FeedbackActivity::class.java)
        submit("user@mail.com", "The transfer stopped at 40 percent.")

        assertTrue(d.waitUntil { toast() == app.getString(R.string.failed_text) })
        assertTrue(d.top is FeedbackActivity && !d.top.isFinishing)
        assertEquals(1, d.windows().size)
        assertTrue(VendorApiServer.requests(UPLOAD).isEmpty())
    }

    @Test
    fun aPayingUsersTicketIsMarkedAndALogTheServerRefusedIsKept() {
        PlayStoreStandIn.recordPurchase(AppConfig.monthlyPlanSub.productId)
        VendorApiServer.failWith(UPLOAD)
        d.open(MineActivity::class.java)
        d.tap("ll_feedback")
        submit("user@mail.com", "The transfer stopped at 40 percent.")

        assertTrue(d.waitFor(MineActivity::class.java, 20_000))
        assertEquals(app.getString(R.string.thanks_feed_back), toast())
        assertEquals("ICareFone-Transfer-1", VendorApiServer.requests(FEEDBACK).single().fields["subject"])
        assertTrue(File(logs, "up.txt").exists())
    }
}
