package com.dalnonia.transfer.merge.vm

import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.merge.MergePhones
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The phone number check between the Android backup and the iPhone's messenger account. */
@RunWith(RobolectricTestRunner::class)
class MergePhoneVMTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var phones: MergePhones

    @Before
    fun setUp() {
        phones = MergePhones(tmp.root).create()
        phones.pickBackup(app)
    }

    @After
    fun tearDown() = phones.close()

    private fun matches(vm: MergePhoneVM, number: String): Boolean {
        vm.phoneMatched.value = null
        vm.checkPhone(app, number)
        assertTrue(AppDriver().waitUntil { vm.phoneMatched.value != null })
        return vm.phoneMatched.value!!
    }

    @Test
    fun onlyTheNumberOfBothTheBackupAndTheIPhonesAccountPasses() {
        val vm = MergePhoneVM(app)
        // Nothing fetched from the iPhone yet: no number can be checked against it.
        assertFalse(matches(vm, MergePhones.NUMBER))

        phones.fetchIPhone()
        // Other last digits than the backup's.
        assertFalse(matches(vm, "15551234568"))
        // The backup's last digits, but not the account of the iPhone's messenger.
        assertFalse(matches(vm, "15559999967"))
        assertTrue(matches(vm, MergePhones.NUMBER))
    }
}
