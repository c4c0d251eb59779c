package unnamed

import android.os.Looper
import android.view.View
import com.dalnonia.host.VendorApiServer
import com.dalnonia.network.gson.ResponseData
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.iosandroid.model.RestoreApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The rules of the shared helpers that every flow rests on. */
@RunWith(RobolectricTestRunner::class)
class SharedLayerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPrefs.getInstance()

    @Test
    fun eachMessengerIsOneStringWhereverItIsStoredAndRead() {
        assertEquals(3, MessengerApp.values().map { it.value }.toSet().size)
        for (messenger in MessengerApp.values()) {
            prefs.saveTransferApp(app, messenger)
            prefs.saveSendApp(app, messenger)
            prefs.saveReceiveApp(app, messenger)
            prefs.saveMergeApp(app, messenger)
            // The flows compare what was stored with whichever name their screen reads.
            assertEquals(messenger.key, prefs.getTransferApp(app))
            assertEquals(messenger.appName, prefs.getSendApp(app))
            assertEquals(messenger.desc, prefs.getReceiveApp(app))
            assertEquals(messenger.appKey, prefs.getMergeApp(app))
            assertEquals(messenger.getKey(), prefs.getSelectedApp(app))
        }
        prefs.saveRestoreApp(app, RestoreApp.WABusiness)
        assertEquals(MessengerApp.WABusiness.label, prefs.getRestoreApp(app))
    }

    @Test
    fun dataTypeChoicesAreTheFlagsTheTransfersRead() {
        prefs.videoSelected = false
        assertFalse(prefs.featureFlagF)
        assertFalse(prefs.isVideoSelected())
        assertFalse(prefs.isVideoEnabled())
        prefs.videoSelected = true
        assertTrue(prefs.isVideoEnabled())
    }

    @Test
    fun firstLaunchIsSeenOnceAndTheInstallTimeIsKept() {
        assertTrue(prefs.isFirstLaunch(app))
        assertFalse(prefs.isFirstLaunch(app))
        // The app stored its install time when it started.
        assertTrue(prefs.getInstallTime(app) > 0)
        assertTrue(prefs.getInstallTime(app) <= System.currentTimeMillis())
    }

    @Test
    fun sizesPercentagesAndTimes() {
        assertEquals("1.50 KB", FormatUtils2.formatSizeBinary(1536).replace(',', '.'))
        assertEquals("1.50 MB", FormatUtils2.formatSizeDecimal(1_500_000).replace(',', '.'))
        assertEquals("99", FormatUtils.formatPercent(99.7f))
        assertEquals("01:02:05", FormatUtils.formatDuration(3_725_000))
        assertEquals("59s", FormatUtils2.formatCountdown(59_400))
        // A backup's cached key is found by the time its file name was made with.
        val time = 1_700_000_000_000L
        assertEquals(FormatUtils2.formatFileTime(time), FormatUtils2.formatTimestamp(time))
        // The daily counts start at today's midnight.
        val now = System.currentTimeMillis()
        assertTrue(TimeSource.now() <= now && now - TimeSource.now() < 24 * 3600 * 1000L)
    }

    @Test
    fun emailAddressesAreChecked() {
        assertTrue(EmailChecker.isValidEmail("user@example.com"))
        assertFalse(EmailChecker.isValidEmail("user@example"))
        assertFalse(EmailChecker.isValidEmail("user example@example.com"))
        assertFalse(EmailChecker.isValidEmail(""))
        assertEquals("text", StringUtils.trimText("  text \n").toString())
    }

    @Test
    fun aSecondTapRightAfterTheFirstIsIgnored() {
        val view = View(app)
        var taps = 0
        view.onClick { taps++ }
        view.performClick()
        view.performClick()
        assertEquals(1, taps)
        Thread.sleep(550)
        view.performClick()
        assertEquals(2, taps)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theClientGoesToTheHostTheSettingNamesAndReadsItsAnswers() = runBlocking {
        TestApp.startServers()
        val client = ApiClient.instance
        client.setBaseUrl("https://api.vendor.example/", false)
        val ok = client.post("api/v3/report-order", mapOf("pid" to "3293", "platform_oid" to "GPA.1", "order_token" to "t", "goods_id" to "103399"))
        assertTrue(ok!!.isSuccess())
        val sent = VendorApiServer.requests(VendorApiServer.REPORT_ORDER).single()
        assertEquals("GPA.1", sent.fields["platform_oid"])

        client.setBaseUrl("https://feedback.example", false)
        val refused = client.postForm<ResponseData?>("/api/v1/ticket/feedback", mapOf("product_id" to 3293, "useremail" to "bad"))
        assertNotNull(refused)
        assertFalse(refused!!.isSuccess())

        val log = File.createTempFile("upload", ".txt").apply { writeText("log lines") }
        var answer: ResponseData? = null
        client.uploadFile("api/v1/ticket/upload", log.path, mapOf("product_id" to 3293, "useremail" to "user@example.com"), object : UploadCallback {
            override fun onSuccess(data: ResponseData?) { answer = data }
            override fun onFailure(status: Int, msg: String?) {}
        })
        assertTrue(answer!!.isSuccess())
        assertEquals("log lines", String(VendorApiServer.requests(VendorApiServer.UPLOAD).single().files.values.single().bytes))

        // With no server behind the host, the callers get no answer rather than an exception.
        System.setProperty(ApiClient.HOSTS_PROPERTY, "http://127.0.0.1:1")
        try {
            assertNull(client.post("api/v3/report-order", mapOf("pid" to "3293")))
        } finally {
            TestApp.startServers()
        }
        Unit
    }
}
