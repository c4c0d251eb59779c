package com.dalnonia.transfer.status.detail

import android.view.View
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.StatusPhone
import com.dalnonia.transfer.status.StatusPhone.row
import com.dalnonia.transfer.status.StatusPhone.saved
import com.dalnonia.transfer.status.StatusPhone.settle
import com.dalnonia.transfer.status.StatusSaveActivity
import com.dalnonia.transfer.subs.SubscribeIosActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.MediaPlayerManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusDetailActivityTest {
    private val d = AppDriver()

    @Before
    fun setUp() {
        StatusPhone.setUp()
        d.open(StatusSaveActivity::class.java)
        settle(d)
    }

    private fun openDetail(position: Int) {
        row(d, position).performClick()
        d.pass(500)
        assertTrue(d.top is StatusDetailActivity)
    }

    @Test
    fun downloadsAfterTheFreeOneNeedAnAdOrASubscription() {
        openDetail(0)
        d.tap("download_layout")
        assertTrue(d.waitUntil { File(saved, "a.jpg").exists() && d.find("download_layout")!!.visibility == View.GONE })
        // Back in the list the status shows as downloaded.
        d.tap("status_detail_close")
        assertTrue(d.waitUntil { row(d, 0).findViewById<View>(R.id.download).visibility == View.GONE })

        // Choosing the subscription opens the subscribe screen and saves nothing yet.
        openDetail(1)
        d.tap("download_layout").pass(300)
        d.tap("visit_premium")
        assertTrue(d.top is SubscribeIosActivity)
        assertEquals("StatusDialogue", d.top.intent.getStringExtra("eventKey_enter"))
        PlayStoreStandIn.approveNextPurchase()
        d.tap("monthly_button")
        assertTrue(d.waitFor(StatusDetailActivity::class.java))
        assertFalse(File(saved, "b.mp4").exists())

        // Once subscribed, downloads run without asking.
        d.tap("download_layout")
        assertTrue(d.waitUntil { File(saved, "b.mp4").exists() })
        assertNull(d.find("visit_premium"))
    }

    @Test
    fun audioPlaysWhileTheScreenShowsAndStopsWithIt() {
        d.top.getSharedPreferences("status_feature", 0).edit().putBoolean("status_copy", true).commit()
        openDetail(2)
        d.pass(800)
        d.tap("audio_control_button").pass(200)
        assertTrue(MediaPlayerManager.getMediaPlayer().isPlaying)
        // Another screen over it pauses the player.
        d.tap("download_layout").pass(300).tap("visit_premium")
        assertTrue(d.top is SubscribeIosActivity)
        assertFalse(MediaPlayerManager.getMediaPlayer().isPlaying)
    }
}
