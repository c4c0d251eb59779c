package com.dalnonia.transfer.common.widget

import android.os.Looper
import android.widget.RatingBar
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.ios.ui.transfer.NoticeLoginActivity
import com.dalnonia.transfer.mine.FeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 17: the rating prompt, as the sign-in notice of the Android-to-iPhone flow shows it. */
@RunWith(RobolectricTestRunner::class)
class ReviewDialogTest {
    private val d = AppDriver()

    @Before
    fun setUp() {
        TestApp.resetStore()
        TestApp.markLaterRun()
    }

    /** Opens the notice and waits the three minutes after which it asks for a rating. */
    private fun rate(stars: Float) {
        d.open(NoticeLoginActivity::class.java)
        assertNull(d.find("review_rating_bar"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180))
        d.idle()
        (d.find("review_rating_bar") as RatingBar).rating = stars
        d.tap("review_submit_btn")
        assertNull(d.find("review_rating_bar"))
    }

    @Test
    fun fiveStarsOpenTheStoreAndThePromptIsNotShownAgain() {
        rate(5f)
        assertEquals("market://details?id=${RuntimeEnvironment.getApplication().packageName}", d.outside.single().dataString)

        d.open(NoticeLoginActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180))
        d.idle()
        assertNull(d.find("review_rating_bar"))
    }

    @Test
    fun fewerThanFourStarsOpenTheFeedbackForm() {
        rate(3f)
        assertTrue(d.top is FeedbackActivity)
        assertNotNull(d.find("feedback_email_et"))
    }
}
