package com.dalnonia.transfer.merge.ui.transfer

import com.dalnonia.host.IPhoneStandIn
import com.dalnonia.host.IosBackupLayout
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.merge.MergePhones
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppConfig

/** The restore onto the iPhone once the merged backup is ready. */
@RunWith(RobolectricTestRunner::class)
class MergeTransferTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var phones: MergePhones
    private val d = AppDriver()

    @Before
    fun setUp() {
        phones = MergePhones(tmp.root).create()
        phones.pickBackup(app)
    }

    @After
    fun tearDown() = phones.close()

    private fun setFindMyIPhone(on: Boolean) {
        val props = File(phones.iphone, "device.properties")
        props.writeText(props.readLines().filterNot { it.startsWith("findMyIPhone=") }.joinToString("\n", postfix = "\nfindMyIPhone=$on\n"))
    }

    /** The guides before the restore, to the USB screen, which opens the restore screen once the iPhone is there. */
    private fun throughTheGuides() {
        assertTrue(d.waitFor(MergeFindActivity::class.java))
        d.tap("merge_find_iphone_close_btn").tap("login_notice_next_btn")
    }

    @Test
    fun findMyIPhoneStopsTheRestoreUntilTheUserTurnsItOff() {
        // The merged backup is ready: it holds a picture the iPhone does not have yet.
        val picture = File(phones.iphone, IPhoneStandIn.groupDomain(0) + "/Message/Media/new.jpg").apply { writeText("new") }
        IosBackupLayout.writeBackup(phones.iphone, IPhoneStandIn.appDomains(phones.iphone, 0), File(AppConfig.waIosUsbOutDir)) { _, _ -> }
        picture.delete()
        setFindMyIPhone(true)

        d.open(MergeFindActivity::class.java)
        throughTheGuides()
        assertTrue(d.waitFor(MergeConnectActivity::class.java))
        phones.attachIPhone(app)
        assertTrue(d.waitFor(MergeTransferIosActivity::class.java))
        assertTrue(d.waitUntil(20_000) { d.find("transfer_ios_close_find_btn") != null })
        d.report()
        assertTrue(!picture.exists())

        // The dialog leads back to the Find My iPhone guide; with it off, the restore goes through.
        d.tap("transfer_ios_close_find_btn")
        setFindMyIPhone(false)
        throughTheGuides()
        assertTrue(d.waitFor(MergeTransferIosActivity::class.java))
        assertTrue(d.waitUntil(20_000) { d.find("merge_transfer_ios_success_view")?.isShown == true })
        assertTrue(picture.isFile)
    }
}
