package com.dalnonia.transfer.merge

import android.app.Activity
import android.content.Intent
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.merge.ui.decrypt.MergeDataDisplayActivity
import com.dalnonia.transfer.merge.ui.decrypt.MergePhoneActivity
import com.dalnonia.transfer.merge.ui.decrypt.MergeSmsActivity
import com.dalnonia.transfer.merge.ui.fetch.MergeCopyActivity
import com.dalnonia.transfer.merge.ui.fetch.UsbConnectMergeActivity
import com.dalnonia.transfer.merge.ui.transfer.MergeFindActivity
import com.dalnonia.transfer.merge.ui.transfer.MergeTransferIosActivity
import com.dalnonia.transfer.subs.SubscribeIosActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Job 7 from the merge tab, as a user runs it, on the stand-in phones. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MergeFlowTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var phones: MergePhones

    @Before
    fun setUp() {
        TestApp.resetStore()
        TestApp.markLaterRun()
        TestApp.startServers()
        phones = MergePhones(tmp.root).create()
    }

    @After
    fun tearDown() = phones.close()

    @Test
    fun mergesTheAndroidBackupIntoTheIPhone() {
        val d = AppDriver()
        d.answer(Intent.ACTION_OPEN_DOCUMENT_TREE) { Activity.RESULT_OK to Intent().setData(phones.mediaTree) }
        d.open(MainActivity::class.java)
        d.tap(app.getString(R.string.data_merge_text))
        assertEquals(1, (d.find("main_pager") as ViewPager2).currentItem)
        d.tap("main_merge_wa_btn").tap("wa_transfer_android_ios_btn")
        d.report()
        d.tap("btn_privete_statement_close").tap("btn_auth_permission")
        assertTrue(d.waitUntil { d.find("merge_backup_file_content_ll")?.isShown == true })
        d.report()
        d.tap("merge_backup_file_ll").tap("tv_use_backup")
        assertTrue(d.waitFor(UsbConnectMergeActivity::class.java))
        phones.attachIPhone(app)
        assertTrue(d.waitFor(MergeCopyActivity::class.java))
        d.tap("merge_copy_btn")
        assertTrue(d.waitFor(MergePhoneActivity::class.java, 20_000))
        d.report()

        // A number the iPhone's messenger is not registered with is refused.
        enterPhone(d, MergePhones.CODE, "5559999967")
        assertTrue(d.waitUntil { d.find("merge_different_cancel_btn") != null })
        d.report()
        d.tap("merge_different_cancel_btn")

        // The right one leads an unpaid user to the subscribe screen; closed, it leaves them here.
        enterPhone(d, MergePhones.CODE, MergePhones.PHONE)
        assertTrue(d.waitFor(SubscribeIosActivity::class.java))
        d.tap("sub_close")
        d.pass(500)
        assertTrue(d.top is MergePhoneActivity)

        // Once subscribed, the user goes on.
        d.tap("merge_phone_input_next")
        assertTrue(d.waitFor(SubscribeIosActivity::class.java))
        assertTrue(d.waitUntil { d.texts().contains(app.getString(R.string.subscribe_text)) })
        PlayStoreStandIn.approveNextPurchase()
        d.tap("monthly_layout")

        // The account is verified with the code the service sent, and its key opens the backup.
        assertTrue(d.waitFor(MergeSmsActivity::class.java, 20_000))
        assertTrue(d.waitUntil { phones.lastCode() != null })
        d.report()
        d.type("merge_sms_code_et", phones.lastCode()!!).tap("merge_sms_verify_btn")
        assertTrue(d.waitFor(MergeDataDisplayActivity::class.java, 20_000))
        assertTrue(d.waitUntil { d.find("merge_btn_display_start")?.isEnabled == true })
        d.report()
        d.tap("merge_btn_display_start")
        assertTrue(d.waitFor(MergeFindActivity::class.java, 30_000))
        d.tap("merge_find_iphone_close_btn").tap("login_notice_next_btn")
        assertTrue(d.waitFor(MergeTransferIosActivity::class.java, 20_000))
        assertTrue(d.waitUntil(30_000) { d.find("merge_transfer_ios_success_view")?.isShown == true })
        d.report()
        assertTrue(d.textStandsOut("transfer_success_out_btn"))

        // The iPhone now holds both phones' chats and their media.
        assertEquals(MergePhones.ANDROID_TEXTS.toSet() + phones.iPhoneTexts, phones.texts())
        assertEquals(MergePhones.ALL_MEDIA, phones.iPhoneMedia())
    }

    private fun enterPhone(d: AppDriver, code: String, phone: String) {
        d.type("merge_code_input_et", code).type("merge_number_input_et", phone).tap("merge_phone_input_next")
    }
}
