package com.dalnonia.transfer.merge.ui.decrypt

import android.content.Intent
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.merge.MergePhones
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
import org.robolectric.shadows.ShadowToast
import unnamed.AppConfig

/** Decrypting the Android backup after the number check, for a user who has subscribed. */
@RunWith(RobolectricTestRunner::class)
class MergeDecryptTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private var phones: MergePhones? = null
    private val d = AppDriver()

    @Before
    fun setUp() {
        TestApp.resetStore()
        PlayStoreStandIn.recordPurchase(AppConfig.monthlyPlanSub.productId)
    }

    @After
    fun tearDown() {
        phones?.close()
    }

    private fun start(format: Int): MergePhones {
        val phones = MergePhones(tmp.root, format).create().also { this.phones = it }
        phones.pickBackup(app)
        d.open(MergeDecryptActivity::class.java, Intent().putExtra("code", MergePhones.CODE).putExtra("phone", MergePhones.PHONE))
        return phones
    }

    @Test
    fun aWrongCodeIsRefusedAndTheKeyFetchedWithTheRightOneOpensTheBackupAgainLater() {
        val phones = start(14)
        assertTrue(d.waitFor(MergeSmsActivity::class.java, 20_000))
        assertTrue(d.waitUntil { phones.lastCode() != null })
        val code = phones.lastCode()!!
        d.type("merge_sms_code_et", "%06d".format((code.toInt() + 1) % 1_000_000)).tap("merge_sms_verify_btn")
        assertTrue(d.waitUntil { d.texts().contains(app.getString(R.string.merge_sms_code_error)) })
        assertTrue(d.top is MergeSmsActivity)

        d.type("merge_sms_code_et", code).tap("merge_sms_verify_btn")
        assertTrue(d.waitFor(MergeDataDisplayActivity::class.java, 20_000))
        val first = d.top
        val codes = File(phones.accounts, "codes.log").readLines()

        // The same backup decrypts again with the key the app kept: no new code is asked for.
        d.open(MergeDecryptActivity::class.java, Intent().putExtra("code", MergePhones.CODE).putExtra("phone", MergePhones.PHONE))
        assertTrue(d.waitUntil(20_000) { d.top is MergeDataDisplayActivity && d.top !== first })
        assertEquals(codes, File(phones.accounts, "codes.log").readLines())
    }

    @Test
    fun aCrypt15BackupOpensWithItsTyped64DigitKeyAndNotWithAnother() {
        start(15)
        assertTrue(d.waitFor(MergeEteInputActivity::class.java, 20_000))
        d.tap(app.getString(R.string.merge_switch_key_64bit))

        typeKey(MergePhones.KEY.reversed())
        assertTrue(d.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.ete_bit_error_text) })
        assertTrue(d.top is MergeEteInputActivity)

        typeKey(MergePhones.KEY)
        assertTrue(d.waitFor(MergeDataDisplayActivity::class.java, 20_000))
    }

    private fun typeKey(key: String) {
        for (i in 0 until 16) {
            val cell = "bit_input_et_${i / 4 + 1}_${i % 4 + 1}"
            d.type(cell, "").press(cell, key.substring(i * 4, i * 4 + 4))
        }
        d.tap("bit_key_start_parse_btn")
    }
}
