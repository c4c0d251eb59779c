package com.dalnonia.transfer.iosandroid.vm

import android.os.Looper
import com.dalnonia.host.IPhoneStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransferiOSBackupVMTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun tearDown() {
        IPhoneStandIn.reset()
        System.clearProperty(IPhoneStandIn.FOLDER_PROPERTY)
    }

    /** The backup screen tells the user to enter the passcode on iOS 15.7.1 and from 16.1 on. */
    @Test
    fun thePasscodePromptFollowsTheIPhonesVersion() {
        System.setProperty(IPhoneStandIn.FOLDER_PROPERTY, tmp.root.path)
        IPhoneStandIn.added = true
        val prompted = listOf("15.7", "15.7.1", "16.0.3", "16.1", "17.0", "18.2.1").map { version ->
            File(tmp.root, "device.properties").writeText("udid=00008030-AAAA\nversion=$version\n")
            val vm = TransferiOSBackupVM(RuntimeEnvironment.getApplication())
            vm.checkProductVersion()
            shadowOf(Looper.getMainLooper()).idle()
            vm.supported.value == true
        }
        assertEquals(listOf(false, true, false, true, true, true), prompted)
    }
}
