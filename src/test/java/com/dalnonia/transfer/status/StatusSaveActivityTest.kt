package com.dalnonia.transfer.status

import android.app.Activity
import android.content.Intent
import android.view.View
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.StatusPhone.names
import com.dalnonia.transfer.status.StatusPhone.row
import com.dalnonia.transfer.status.StatusPhone.saved
import com.dalnonia.transfer.status.StatusPhone.settle
import com.dalnonia.transfer.status.StatusPhone.statuses
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import unnamed.StatusRepository
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusSaveActivityTest {
    private val d = AppDriver()

    @Test
    fun asksForTheFolderWhenNoneIsGranted() {
        StatusPhone.setUp(granted = false)
        d.answer(Intent.ACTION_OPEN_DOCUMENT_TREE) { Activity.RESULT_OK to Intent().setData(StatusPhone.tree) }
        d.open(StatusSaveActivity::class.java)
        settle(d)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, d.outside.single().action)
        assertEquals(listOf("a.jpg", "b.mp4", "c.opus"), names(d, 0))
        // The grant is kept, so the tools tab opens the screen next time.
        assertEquals(StatusPhone.tree, StatusRepository.getStatusDirectory(d.top))
        assertTrue(d.top.contentResolver.persistedUriPermissions.any { it.uri == StatusPhone.tree })
    }

    @Test
    fun batchDownloadTakesTheSelectedUnsavedStatuses() {
        StatusPhone.setUp()
        saved.mkdirs()
        File(statuses, "a.jpg").copyTo(File(saved, "a.jpg"))
        d.open(StatusSaveActivity::class.java)
        settle(d)

        // A long press selects among the statuses not saved yet.
        row(d, 0).performLongClick()
        d.pass(300)
        assertEquals(listOf("b.mp4", "c.opus"), names(d, 0))
        assertFalse(d.find("download_layout")!!.isEnabled)
        d.tap("select_text").pass(300)
        assertEquals(listOf("2 selected", "Unselect all"), listOf(d.find("title"), d.find("select_text")).map { (it as android.widget.TextView).text.toString() })
        d.tap("download_layout")
        assertTrue(d.waitUntil { File(saved, "b.mp4").exists() && File(saved, "c.opus").exists() && d.find("select_text")!!.visibility == View.GONE })

        // Selection ends, the whole list is back, all of it downloaded.
        assertEquals(listOf("a.jpg", "b.mp4", "c.opus"), names(d, 0))
        assertTrue((0..2).all { row(d, it).findViewById<View>(R.id.download).visibility == View.GONE })

        // With nothing left to save, a long press only says so.
        row(d, 0).performLongClick()
        d.pass(300)
        assertEquals(d.top.getString(R.string.all_status_downloaded), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, d.find("select_text")!!.visibility)

        // Copies deleted in the saved list can be downloaded again once back.
        d.tap("download_page")
        settle(d)
        row(d, 0).performLongClick()
        d.tap("select_text").tap("status_delete").tap("confirm_yes")
        assertTrue(d.waitUntil { saved.list()!!.isEmpty() })
        d.top.onBackPressed()
        d.idle()
        assertTrue(d.top is StatusSaveActivity)
        assertTrue(d.waitUntil { (0..1).all { row(d, it).findViewById<View>(R.id.download).visibility == View.VISIBLE } })
    }
}
