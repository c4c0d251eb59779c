package com.dalnonia.transfer.merge.vm

import com.dalnonia.host.IosBackupLayout
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.merge.MergePhones
import com.dalnonia.transfer.merge.ui.decrypt.MergeDataDisplayActivity
import com.dalnonia.transfer.merge.ui.transfer.MergeFindActivity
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
import unnamed.AppConfig

/** What the convert and merge steps copy into the backup built for the iPhone. */
@RunWith(RobolectricTestRunner::class)
class MergeConvertVMTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var phones: MergePhones

    @Before
    fun setUp() {
        phones = MergePhones(tmp.root).create()
        phones.pickBackup(app)
        phones.decrypt()
        phones.fetchIPhone()
    }

    @After
    fun tearDown() = phones.close()

    @Test
    fun leftOutAndMissingFilesAreNotCopiedNorWaitedForAndTheChatsAreStillMerged() {
        // The document is no longer on the Android phone; the fetch missed the iPhone's picture.
        File(phones.messenger, MergePhones.ANDROID_MEDIA[2]).delete()
        phones.fetchedFile("Message/Media/${MergePhones.IPHONE_FRIEND}/${MergePhones.IPHONE_PHOTO}").delete()

        val d = AppDriver()
        d.open(MergeDataDisplayActivity::class.java)
        assertTrue(d.waitUntil { d.find("merge_btn_display_start")?.isEnabled == true })
        // The user leaves the photos out and confirms it.
        d.tap("merge_rl_ios_select_pic").tap("merge_btn_display_start")
        assertTrue(d.waitUntil { d.find("btn_ios_check_attach_yes") != null })
        d.tap("btn_ios_check_attach_yes")
        assertTrue(d.waitFor(MergeFindActivity::class.java, 30_000))

        val backup = File(AppConfig.waIosUsbOutDir)
        val files = IosBackupLayout.readEntries(backup).filter { it.flags == IosBackupLayout.FLAG_FILE }
            .map { it.relativePath.substringAfterLast('/') }.toSet()
        assertEquals(setOf("ChatStorage.sqlite", "PTT-A2.opus", "net.whatsapp.WhatsApp.plist", "group.net.whatsapp.WhatsApp.shared.plist"), files)
        val chats = IosBackupLayout.contentFile(backup, IosBackupLayout.fileId(
            "AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "ChatStorage.sqlite"))
        assertEquals(MergePhones.ANDROID_TEXTS.toSet() + phones.iPhoneTexts, phones.texts(chats))
    }
}
