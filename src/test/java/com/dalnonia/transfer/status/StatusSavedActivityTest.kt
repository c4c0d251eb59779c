package com.dalnonia.transfer.status

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.host.StorageDocumentsProvider
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.StatusPhone.names
import com.dalnonia.transfer.status.StatusPhone.publicCopy
import com.dalnonia.transfer.status.StatusPhone.saved
import com.dalnonia.transfer.status.StatusPhone.settle
import com.dalnonia.transfer.status.StatusPhone.statuses
import com.dalnonia.transfer.status.StatusPhone.tapIn
import com.dalnonia.transfer.subs.SubscribeIosActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import unnamed.StatusRepository
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusSavedActivityTest {
    private val d = AppDriver()

    @Before
    fun setUp() = StatusPhone.setUp(granted = false)

    /** Opens the saved list on two copies: the image, then the older audio. */
    private fun openOnCopies() {
        saved.mkdirs()
        File(statuses, "c.opus").copyTo(File(saved, "c.opus")).setLastModified(System.currentTimeMillis() - 5000)
        File(statuses, "a.jpg").copyTo(File(saved, "a.jpg"))
        d.open(StatusSavedActivity::class.java)
        settle(d)
    }

    private fun sheetShown() = d.find("visit_admob") != null

    @Test
    fun singleShareAndExportAreFreeOnceThenAskForAnAdOrASubscription() {
        openOnCopies()
        tapIn(d, 0, R.id.status_share)
        assertEquals(Intent.ACTION_CHOOSER, d.outside.single().action)
        tapIn(d, 1, R.id.status_share)
        assertTrue(sheetShown())
        assertEquals(1, d.outside.size)
        d.tap("visit_admob").pass(300).tap("Close").pass(300)
        assertEquals(2, d.outside.size)

        tapIn(d, 1, R.id.status_export)
        assertTrue(d.waitUntil { publicCopy(Environment.DIRECTORY_MUSIC, "c.opus").length() == File(saved, "c.opus").length() })
        tapIn(d, 0, R.id.status_export)
        assertTrue(sheetShown())
        d.tap("visit_premium")
        assertTrue(d.top is SubscribeIosActivity)
        assertEquals("DownloadedDialogue", d.top.intent.getStringExtra("eventKey_enter"))
        assertFalse(publicCopy(Environment.DIRECTORY_DCIM, "a.jpg").exists())
    }

    @Test
    fun batchShareAndExportArePremiumOnlyWhileDeleteIsNot() {
        openOnCopies()
        StatusPhone.row(d, 0).performLongClick()
        d.tap("select_text").pass(300)
        d.tap("share_layout").pass(300)
        assertNull(d.find("visit_admob"))
        d.tap("visit_premium")
        assertTrue(d.top is SubscribeIosActivity)
        assertEquals("DownloadedBatchDialogue", d.top.intent.getStringExtra("eventKey_enter"))
        assertTrue(d.outside.isEmpty())
        PlayStoreStandIn.approveNextPurchase()
        d.tap("monthly_button")
        assertTrue(d.waitFor(StatusSavedActivity::class.java))

        // Subscribed: the batch export copies every selected status to its public folder.
        d.tap("export_layout")
        assertTrue(d.waitUntil { ShadowToast.getTextOfLatestToast() == d.top.getString(R.string.export_success) && d.find("select_text")!!.visibility == View.GONE })
        assertTrue(publicCopy(Environment.DIRECTORY_DCIM, "a.jpg").exists() && publicCopy(Environment.DIRECTORY_MUSIC, "c.opus").exists())

        StatusPhone.row(d, 0).performLongClick()
        d.tap("select_text").pass(300)
        d.tap("status_delete").tap("confirm_yes")
        assertTrue(d.waitUntil { saved.list()!!.isEmpty() && names(d, 0).isEmpty() })
    }

    @Test
    fun emptyListLeadsToTheStatusSaverThroughTheFolderGrant() {
        d.open(StatusSavedActivity::class.java)
        settle(d)
        var picked = DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:Download")
        d.answer(Intent.ACTION_OPEN_DOCUMENT_TREE) { Activity.RESULT_OK to Intent().setData(picked) }
        d.tap(d.top.getString(R.string.goto_download))
        // Only the storage root or its media folder is taken.
        d.tap("permission_go_to_grant")
        assertNotNull(d.find("permission_go_to_grant"))
        assertNull(StatusRepository.getStatusDirectory(d.top))
        picked = DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:")
        d.pass(600).tap("permission_go_to_grant")
        assertNull(d.find("permission_go_to_grant"))
        assertEquals(picked, StatusRepository.getStatusDirectory(d.top))
        d.tap(d.top.getString(R.string.goto_download))
        assertTrue(d.waitFor(StatusSaveActivity::class.java))
    }
}
