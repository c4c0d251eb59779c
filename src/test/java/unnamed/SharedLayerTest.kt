package unnamed

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules of the shared helpers that every flow rests on. */
@RunWith(RobolectricTestRunner::class)
class SharedLayerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun sizesPercentagesAndTimes() {
        assertEquals("1.50 KB", FormatUtils2.formatSizeBinary(1536).replace(',', '.'))
        assertEquals("1.50 MB", FormatUtils2.formatSizeDecimal(1_500_000).replace(',', '.'))
        assertEquals("99", FormatUtils.formatPercent(99.7f))
        assertEquals("01:02:05", FormatUtils.formatDuration(3_725_000))
        assertEquals("59s", FormatUtils2.formatCountdown(59_400))
        // The daily counts start at today's midnight.
        val now = System.currentTimeMillis()
        assertTrue(TimeSource.now() <= now && now - TimeSource.now() < 24 * 3600 * 1000L)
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
}
