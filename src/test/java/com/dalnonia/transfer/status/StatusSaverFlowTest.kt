package com.dalnonia.transfer.status

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.status.StatusPhone.download
import com.dalnonia.transfer.status.StatusPhone.names
import com.dalnonia.transfer.status.StatusPhone.row
import com.dalnonia.transfer.status.StatusPhone.saved
import com.dalnonia.transfer.status.StatusPhone.settle
import com.dalnonia.transfer.status.StatusPhone.statuses
import com.dalnonia.transfer.status.detail.StatusDetailActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 8: the status saver, from the tools tab. */
@RunWith(RobolectricTestRunner::class)
class StatusSaverFlowTest {
    @Before
    fun setUp() = StatusPhone.setUp(granted = false)

    @Test
    fun grantListOpenAndDownloadFromTheToolsTab() {
        val d = AppDriver().answer(Intent.ACTION_OPEN_DOCUMENT_TREE) { Activity.RESULT_OK to Intent().setData(StatusPhone.tree) }
        d.open(MainActivity::class.java)
        d.tap("Tools").tap("tools_layout_1")
        // No folder granted yet: the sheet asks for it, and the picker's answer is kept.
        d.tap("permission_go_to_grant")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, d.outside.last().action)
        assertEquals(null, d.find("permission_go_to_grant"))
        d.pass(600)
        d.tap("tools_layout_1")
        assertTrue(d.waitFor(StatusSaveActivity::class.java))
        settle(d)

        // Each tab lists its statuses.
        assertEquals(listOf("a.jpg", "b.mp4", "c.opus"), names(d, 0))
        val pager = d.find("pager") as ViewPager2
        for ((tab, name) in listOf(1 to "a.jpg", 2 to "b.mp4", 3 to "c.opus")) {
            pager.currentItem = tab
            d.pass(300)
            assertEquals(listOf(name), names(d, tab))
        }
        pager.currentItem = 0
        d.pass(300)

        // Open the image, then back.
        row(d, 0).performClick()
        d.idle()
        assertTrue(d.top is StatusDetailActivity)
        assertEquals(View.VISIBLE, d.find("download_layout")!!.visibility)
        d.tap("status_detail_close")

        // The first download is free: a copy is saved and the status shows as downloaded.
        download(d, 0)
        assertTrue(d.waitUntil { row(d, 0).findViewById<View>(R.id.download).visibility == View.GONE })
        assertArrayEquals(File(statuses, "a.jpg").readBytes(), File(saved, "a.jpg").readBytes())
        assertEquals(View.GONE, row(d, 0).findViewById<View>(R.id.download).visibility)

        // The second asks for an ad or a subscription; the copy comes once the ad was watched.
        download(d, 1)
        assertNotNull(d.find("visit_premium"))
        assertFalse(File(saved, "b.mp4").exists())
        d.tap("visit_admob").pass(300).tap("Close")
        assertTrue(d.waitUntil { File(saved, "b.mp4").exists() })

        // The saved list shows both copies.
        d.tap("download_page")
        assertTrue(d.waitFor(StatusSavedActivity::class.java))
        settle(d)
        assertEquals(setOf("a.jpg", "b.mp4"), names(d, 0).toSet())
    }
}
