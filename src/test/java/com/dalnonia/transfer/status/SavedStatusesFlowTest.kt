package com.dalnonia.transfer.status

import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.status.StatusPhone.names
import com.dalnonia.transfer.status.StatusPhone.publicCopy
import com.dalnonia.transfer.status.StatusPhone.row
import com.dalnonia.transfer.status.StatusPhone.saved
import com.dalnonia.transfer.status.StatusPhone.settle
import com.dalnonia.transfer.status.StatusPhone.statuses
import com.dalnonia.transfer.status.detail.StatusSavedDetailActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 9: the saved statuses, from the tools tab. */
@RunWith(RobolectricTestRunner::class)
class SavedStatusesFlowTest {
    @Before
    fun setUp() {
        StatusPhone.setUp()
        // Copies saved earlier by the status saver, the image the newer.
        saved.mkdirs()
        File(statuses, "c.opus").copyTo(File(saved, "c.opus")).setLastModified(System.currentTimeMillis() - 5000)
        File(statuses, "a.jpg").copyTo(File(saved, "a.jpg"))
    }

    @Test
    fun listViewShareExportAndDeleteFromTheToolsTab() {
        val d = AppDriver()
        d.open(MainActivity::class.java)
        d.tap("Tools").tap("tools_layout_3")
        assertTrue(d.waitFor(StatusSavedActivity::class.java))
        settle(d)
        assertEquals(listOf("a.jpg", "c.opus"), names(d, 0))

        // View the image.
        row(d, 0).performClick()
        d.idle()
        assertTrue(d.top is StatusSavedDetailActivity)

        // Share hands the copy to the share sheet.
        d.tap("share_layout").pass(500)
        val send = d.outside.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertArrayEquals(File(saved, "a.jpg").readBytes(), d.top.contentResolver.openInputStream(shared)!!.use { it.readBytes() })

        // Export puts it in the public pictures folder.
        d.tap("export_layout")
        assertTrue(d.waitUntil { publicCopy(Environment.DIRECTORY_DCIM, "a.jpg").length() == File(saved, "a.jpg").length() })
        assertArrayEquals(File(saved, "a.jpg").readBytes(), publicCopy(Environment.DIRECTORY_DCIM, "a.jpg").readBytes())

        // Delete removes the copy, and the list follows.
        d.tap("status_detail_delete").tap("confirm_yes")
        assertTrue(d.waitUntil { !File(saved, "a.jpg").exists() })
        d.tap("status_detail_close")
        assertTrue(d.top is StatusSavedActivity)
        d.pass(300)
        assertEquals(listOf("c.opus"), names(d, 0))
    }
}
