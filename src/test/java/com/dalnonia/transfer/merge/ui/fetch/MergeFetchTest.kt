package com.dalnonia.transfer.merge.ui.fetch

import com.dalnonia.host.IPhoneStandIn
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.merge.MergePhones
import com.dalnonia.transfer.merge.ui.decrypt.MergePhoneActivity
import java.io.File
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

/** Fetching the iPhone's messenger data: its backup password first, and a fetch that fails. */
@RunWith(RobolectricTestRunner::class)
class MergeFetchTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var phones: MergePhones
    private val d = AppDriver()

    @Before
    fun setUp() {
        TestApp.resetStore()
        phones = MergePhones(tmp.root).create()
    }

    @After
    fun tearDown() = phones.close()

    /** From the USB screen to the copy screen's button, with the iPhone plugged in. */
    private fun connectAndCopy(installed: Boolean = true) {
        d.open(UsbConnectMergeActivity::class.java)
        phones.attachIPhone(app)
        if (!installed) {
            // The app says the messenger is missing on the iPhone; the user goes on.
            assertTrue(d.waitUntil { d.find("btn_install_empty") != null })
            d.tap("btn_install_empty")
        }
        assertTrue(d.waitFor(MergeCopyActivity::class.java))
        d.tap("merge_copy_btn")
    }

    private fun removePassword(password: String) {
        d.type("merge_et_pwd", password).tap("merge_btn_remove_next").tap("btn_remove_ok")
    }

    @Test
    fun aBackupPasswordIsRemovedWithTheRightPasswordBeforeTheFetch() {
        IPhoneStandIn.setBackupPassword("secret")
        connectAndCopy()
        assertTrue(d.waitFor(MergeRemovePwdActivity::class.java))

        removePassword("wrong")
        assertTrue(d.waitUntil { d.find("merge_ll_pwd_err")?.isShown == true })
        assertEquals("secret", IPhoneStandIn.backupPassword())

        removePassword("secret")
        assertTrue(d.waitFor(MergePhoneActivity::class.java, 20_000))
        assertEquals("", IPhoneStandIn.backupPassword())
    }

    @Test
    fun aFetchFromAnIPhoneWithoutTheMessengerFailsAndARetryFetchesOnceItIsThere() {
        // The messenger is not on the iPhone yet.
        val hidden = File(tmp.root, "hidden").apply { mkdirs() }
        IPhoneStandIn.appDomains(phones.iphone, 0).forEach { File(phones.iphone, it).renameTo(File(hidden, it)) }
        connectAndCopy(installed = false)
        assertTrue(d.waitFor(MergeFetchiOSActivity::class.java))
        assertTrue(d.waitUntil(20_000) { d.find("merge_btn_transfer_retry")?.isShown == true })
        d.report()

        hidden.listFiles()!!.forEach { it.renameTo(File(phones.iphone, it.name)) }
        d.tap("merge_btn_transfer_retry")
        assertTrue(d.waitFor(MergePhoneActivity::class.java, 20_000))
    }
}
